// Stand-in for MoPub's com.mopub.nativeads.MoPubNative (no ad network here): each request is answered,
// on the main thread, with one plain local ad (title, text, placeholder icon) rendered by the binder
// that MoPubNativeAd.Builder set.
package com.mopub.nativeads;

import android.os.Handler;
import android.os.Looper;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);

        default void onNativeContentLoad() {
        }
    }

    private final String adUnitId;
    private final NativeAd.Binder binder;
    private MoPubNativeNetworkListener listener;

    MoPubNative(String adUnitId, NativeAd.Binder binder, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.binder = binder;
        this.listener = listener;
    }

    public void makeRequest(RequestParameters requestParameters) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MoPubNativeNetworkListener l = listener;
                if (l == null) {
                    return;
                }
                if (binder == null) {
                    l.onNativeFail(NativeErrorCode.UNSPECIFIED);
                    return;
                }
                l.onNativeLoad(new NativeAd(adUnitId, binder));
                l.onNativeContentLoad();
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
