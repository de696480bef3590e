/*
 * Keeps one process-wide native ad for the splash screen. requestAd builds a loader and starts a
 * request, onNativeLoad caches the result, and takeCachedAd hands it to AdSplashFragment. Both
 * callbacks send the ACTION_REFRESH_VIDEO_NATIVE_AD broadcast, and a failure first calls release,
 * which destroys the loader and any cached ad. The cached ad and a second loader are held in
 * AtomicReference fields so each can be swapped or cleared in one step.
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

public class NativeAdManager implements MoPubNative.MoPubNativeNetworkListener {
    private static NativeAdManager instance;

    private Context context;
    private AtomicReference<NativeAd> cachedAd = new AtomicReference<>();
    private MoPubNative moPubNative;
    private AtomicReference<MoPubNative> cachedLoader = new AtomicReference<>();

    private NativeAdManager(Context context) {
        this.context = context;

        setState(0);
    }

    /**
     * The first call creates the instance under the class lock and keeps its context for
     * broadcasts; contexts passed on later calls are ignored.
     */
    public static NativeAdManager getInstance(Context context) {
        synchronized (NativeAdManager.class) {
            if (instance == null) {
                instance = new NativeAdManager(context);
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
     * Clears each reference before or while destroying it, so calling release a second time finds
     * nothing left to destroy.
     */
    public void release() {
        setState(0);

        MoPubNative oldInstance = cachedLoader.getAndSet(null);
        if (oldInstance != null) {
            oldInstance.destroy();
        }

        if (moPubNative != null) {
            moPubNative.destroy();
            moPubNative = null;
        }

        NativeAd oldAd = cachedAd.getAndSet(null);
        if (oldAd != null) {
            oldAd.destroy();
        }
    }

    /**
     * Destroys any previous loader before building the new one and returns this for chaining;
     * results arrive through onNativeLoad or onNativeFail on this object.
     */
    public NativeAdManager requestAd(Context context) {
        setState(1);

        final MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder();
        builder.withActivity(context);
        builder.withAdId("YOUR_SPLASH_NATIVE_AD_UNIT_ID")
                .withSyncImage(false)
                .descClickable(true)
                .titleClickable(true);

        NativeAdUtils.filterChannelDemand(context, builder, "YOUR_SPLASH_NATIVE_AD_UNIT_ID");
        NativeAdUtils.filterClickable(builder, "YOUR_SPLASH_NATIVE_AD_UNIT_ID");

        // R.id.adImage in this layout is the view that AdSplashFragment names for its
        // shared-element transition.
        builder.nativeRender(R.layout.layout_ad_unified_splash, R.id.adImage, R.id.nativeAdViewLayout, R.id.adicon,
                R.id.btnCallToAction, R.id.call_to_action, R.id.adText)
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
     * Reads the ad and writes it straight back, so the cache still holds it afterwards; the result
     * is null before any load succeeds and after release.
     */
    public NativeAd takeCachedAd() {
        NativeAd ad = cachedAd.getAndSet(null);
        setCachedAd(ad);

        return ad;
    }

    public void setCachedAd(NativeAd ad) {
        cachedAd.getAndSet(ad);
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        setState(3);

        // Released before the broadcast so receivers already find the cache empty.
        release();

        sendRefreshBroadcast();
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        setState(2);

        // Replaces whatever ad was cached before.
        setCachedAd(nativeAd);

        sendRefreshBroadcast();
    }

    public void setState(int state) {
    }
}
