/*
 * Loads one MoPub native ad at a time for the video list and holds it for VideoListFragment.
 * loadAd builds and starts a request with this object as listener. onNativeLoad stores the ad and
 * onNativeFail releases everything, and both then send the broadcast that makes the fragment call
 * takeAd. The fragment reads the state to decide whether a new request is needed.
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

public class VideoNativeAdLoader implements MoPubNative.MoPubNativeNetworkListener {

    /**
     * Single shared instance. It keeps the context given on the first getInstance call and ignores
     * later ones.
     */
    private static VideoNativeAdLoader instance;
    private AtomicReference<NativeAd> loadedAd = new AtomicReference<>();
    private AtomicReference<MoPubNative> pendingRequest = new AtomicReference<>();
    private Context context;
    private MoPubNative moPubNative;
    // 0: none, 1: loading, 2: loaded, 3: failed
    private volatile int loadState = 0;

    private VideoNativeAdLoader(Context context) {
        this.context = context;
        setState(0);
    }

    public static VideoNativeAdLoader getInstance(Context context) {
        synchronized (VideoNativeAdLoader.class) {
            if (instance == null) {
                instance = new VideoNativeAdLoader(context);
            }
        }
        return instance;
    }

    private void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction("screen.recorder.ACTION_REFRESH_VIDEO_NATIVE_AD");
        context.sendBroadcast(intent);
    }

    /**
     * Resets the state to 0 and destroys the current request and any held ad, so takeAd returns
     * null until a new load succeeds.
     */
    public void release() {
        setState(0);
        MoPubNative moPubNative = pendingRequest.getAndSet(null);
        if (moPubNative != null) {
            moPubNative.destroy();
        }
        if (this.moPubNative != null) {
            this.moPubNative.destroy();
            this.moPubNative = null;
        }
        NativeAd nativeAd = loadedAd.getAndSet(null);
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    public int getState() {
        return loadState;
    }

    /**
     * Marks the state as loading and builds a request that renders into native_ad_card2. It
     * destroys any previous request before replacing it, and the result arrives through the
     * listener callbacks below.
     */
    public VideoNativeAdLoader loadAd(Context context) {
        setState(1);
        MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder()
                .withActivity(context)
                .withAdId("YOUR_NATIVE_AD_UNIT_ID")
                .withSyncImage(false)
                .titleClickable(false)
                .descClickable(false)
                .mainImageClickable(false);
        NativeAdUtils.filterChannelDemand(context, builder, "YOUR_NATIVE_AD_UNIT_ID");
        NativeAdUtils.filterClickable(builder, "YOUR_NATIVE_AD_UNIT_ID");

        builder.nativeRender(R.layout.native_ad_card2,
                        0,
                        R.id.native_media_layout,
                        R.id.native_icon_image,
                        R.id.native_cta,
                        R.id.native_title,
                        R.id.native_text)
        .networkListener(this);

        if (moPubNative != null) {
            moPubNative.destroy();
        }
        moPubNative = builder.build();
        RequestParameters requestParameters = new RequestParameters.Builder().build();
        moPubNative.makeRequest(requestParameters);
        return this;
    }

    /**
     * Returns the held ad, or null, and stores it back, so repeated calls return the same ad until
     * release.
     */
    public NativeAd takeAd() {
        NativeAd ad = loadedAd.getAndSet(null);
        setAd(ad);
        return ad;
    }

    public void setAd(NativeAd ad) {
        loadedAd.getAndSet(ad);
    }

    public void setState(int state) {
        this.loadState = state;
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        // release sets the state back to 0 right after this, so after a failure getState reports 0
        // and showVideos may start a new request.
        setState(3);
        release();
        sendRefreshBroadcast();
    }

    @Override
    public void onNativeLoad(NativeAd ad) {
        setState(2);
        setAd(ad);
        sendRefreshBroadcast();
    }
}
