/*
 * Keeps one process-wide loader that requests a native ad from MoPub, holds the latest loaded ad,
 * and announces each outcome with a broadcast. loadAd sets up the request builder with the
 * picture-ad layout, replaces any earlier request object and starts the request. The SDK then
 * calls onNativeLoad or onNativeFail on this object; each sets the volatile state and sends the
 * refresh broadcast. A receiver can then read getState and takeNativeAd, and destroy releases the
 * request objects and the held ad and returns the state to idle.
 */
package screen.recorder.modules.main;

import android.content.Context;
import android.content.Intent;

import com.adsdk.ads.utils.NativeAdUtils;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.util.concurrent.atomic.AtomicReference;

import screen.recorder.R;

public class NativeAdLoader implements MoPubNative.MoPubNativeNetworkListener {
    private MoPubNative moPubNative;
    private AtomicReference<NativeAd> nativeAdRef = new AtomicReference<>();
    private Context context;
    private AtomicReference<MoPubNative> mopubNativeRef = new AtomicReference<>();
    private static NativeAdLoader instance;
    /**
     * The first caller's context is kept for the life of the process, and contexts passed on later
     * calls are ignored. The null check and the creation run under the class lock, so two threads
     * cannot build two instances.
     */
    public static NativeAdLoader getInstance(Context context) {
        synchronized (NativeAdLoader.class) {
            if(instance == null) {
                instance = new NativeAdLoader(context);
            }
        }
        return instance;
    }
    private NativeAdLoader(Context context) {
        this.context = context;
        setState(STATE_IDLE);
    }
    /**
     * Written from the SDK callbacks and read through getState, hence volatile; it holds one of
     * the four constants below.
     */
    private volatile int state = STATE_IDLE;
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_INSTALL_STATE_LOADED = 2;
    private static final int STATE_FAILED = 3;

    private void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction("screen.recorder.ACTION_REFRESH_PICTURE_NATIVE_AD");
        context.sendBroadcast(intent);
    }

    /**
     * Resets the state to idle, then destroys whichever request objects and held ad exist.
     * getAndSet(null) means a given ad object is handed to destroy by at most one call.
     */
    public void destroy() {
        setState(STATE_IDLE);
        MoPubNative old = mopubNativeRef.getAndSet(null);
        if(old != null) {
            old.destroy();
        }
        if(moPubNative != null) {
            moPubNative.destroy();
            moPubNative = null;
        }
        NativeAd someOld = nativeAdRef.getAndSet(null);
        if(someOld != null) {
            someOld.destroy();
        }
    }
    public int getState() {
        return state;
    }

    /**
     * The passed context, not the stored one, drives the request. The earlier MoPubNative is
     * destroyed before being replaced, so the field holds at most one request object.
     */
    public NativeAdLoader loadAd(Context context) {
        setState(STATE_LOADING);
        MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder()
                .withActivity(context)
                .withAdId("YOUR_MOPUB_AD_UNIT_ID")
                .descClickable(false)
                .titleClickable(false)
                .mainImageClickable(false);
        NativeAdUtils.filterChannelDemand(context, builder,
                "YOUR_MOPUB_AD_UNIT_ID");
        NativeAdUtils.filterClickable(builder,
                "YOUR_MOPUB_AD_UNIT_ID");
        builder.nativeRender(R.layout.layout_picture_native_ad,
                R.id.ad_main_image, R.id.native_container,
                0, 0, R.id.ad_title_tv,
                R.id.ad_desc_tv)
                .networkListener(this);
        if (moPubNative != null) {
            moPubNative.destroy();
        }
        moPubNative = builder.build();
        RequestParameters params = new RequestParameters.Builder().build();
        moPubNative.makeRequest(params);
        return this;
    }

    // The ad is stored back, so later calls return it again
    public NativeAd takeNativeAd() {
        NativeAd maybeNull = nativeAdRef.getAndSet(null);
        setNativeAd(maybeNull);
        return maybeNull;
    }
    public void setNativeAd(NativeAd ad) {
        nativeAdRef.getAndSet(ad);
    }
    public void setState(int state) {
        this.state = state;
    }
    /**
     * destroy sets the state back to STATE_IDLE, so once this returns the state reads idle rather
     * than failed, and any held ad has been released before the broadcast goes out.
     */
    @Override
    public void onNativeFail(NativeErrorCode error) {
        setState(STATE_FAILED);
        destroy();
        sendRefreshBroadcast();
    }
    /**
     * The ad is stored before the broadcast, so a receiver that reacts to it finds the ad through
     * takeNativeAd.
     */
    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        setState(STATE_INSTALL_STATE_LOADED);
        setNativeAd(nativeAd);
        sendRefreshBroadcast();
    }
}
