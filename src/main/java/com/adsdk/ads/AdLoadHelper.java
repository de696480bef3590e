/*
 * Keeps one ad per slot in static maps keyed by the slot's config object. While its request runs,
 * a slot sits in pendingLoads, which holds the MoPub loader; once the ad is ready it moves to
 * loadedAds, which holds the NativeAd or MoPubInterstitial. getAd serves this cache and starts
 * loads through loadCacheAd, whose MoPub callbacks fill the cache and pass events to the page last
 * registered for the slot via listenerOf. destroyAd empties both maps for a slot. Lookups use the
 * config's equals and hashCode, so callers should pass the same config object each time.
 */
package com.adsdk.ads;

import android.app.Activity;
import android.content.Context;

import com.adsdk.ads.entity.AdViewBinder;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads and caches one ad per slot (LocalAdConfig) and reports its events to the page that asked
 * for it last.
 */
public class AdLoadHelper {

    /**
     * A page showing ads hands out the listener for each of its slots.
     */
    public interface EntityAdListener {
        AdListener getAdListener(AdConfig.AdItemConfig adItemConfig);
    }

    /**
     * Ready ads. An entry stays after getAd returns it, so repeated calls hand out the same ad
     * until destroyAd or, for an interstitial, its dismissal removes it.
     */
    private static final Map<AdConfig.AdItemConfig, Object> loadedAds = new HashMap<>();
    /**
     * Loaders of running requests. A slot is never here and in loadedAds at once, since
     * loadCacheAd only adds slots absent from both and each success callback removes the entry
     * here before filling loadedAds.
     */
    private static final Map<AdConfig.AdItemConfig, Object> pendingLoads = new HashMap<>();
    /**
     * Weak references, so the static map does not keep a closed page alive; each getAd from an
     * EntityAdListener activity replaces the slot's page.
     */
    private static final Map<AdConfig.AdItemConfig, WeakReference<EntityAdListener>> entities = new HashMap<>();

    /**
     * Returns the cached ad of the slot (a NativeAd or a MoPubInterstitial), or null and starts a
     * load. The activity, when it is an EntityAdListener, gets the slot's events.
     */
    public static Object getAd(AdConfig.AdItemConfig config, Activity activity) {
        // Registered before the cache lookup so the events of a load started just below reach this
        // activity.
        if (activity instanceof EntityAdListener) {
            entities.put(config, new WeakReference<>((EntityAdListener) activity));
        }
        Object ad = loadedAds.get(config);
        // A miss returns null now; the caller gets the ad on a later call, after onAdLoaded.
        if (ad == null) {
            loadCacheAd(config);
        }
        return ad;
    }

    /**
     * Starts a load unless the slot has an ad or a load running.
     */
    public static void loadCacheAd(final AdConfig.AdItemConfig config) {
        // Keeps one request per slot: repeated getAd calls during a load, or with an ad already
        // cached, start nothing.
        if (loadedAds.containsKey(config) || pendingLoads.containsKey(config)) {
            return;
        }
        // Null until AdSdkAdManager.init has run.
        Context context = AdSdkAdManager.getInstance().getContext();
        if (config.getType() == AdConfig.AdType.INTERSTITIAL) {
            MoPubInterstitial interstitial = new MoPubInterstitial(context, config.getAdId());
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial ad) {
                    pendingLoads.remove(config);
                    loadedAds.put(config, ad);
                    AdListener listener = listenerOf(config);
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial ad) {
                    AdListener listener = listenerOf(config);
                    if (listener != null) {
                        listener.onAdImpression();
                    }
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial ad) {
                    // Dropping the shown interstitial lets the next getAd start a fresh load
                    // instead of returning it again.
                    loadedAds.remove(config);
                    AdListener listener = listenerOf(config);
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }
            });
            // Marked pending before the request starts, so a call made while it runs hits the
            // guard above.
            pendingLoads.put(config, interstitial);
            interstitial.load();
        } else {
            AdViewBinder binder = config.getAdViewBinder();
            // The binder's privacyIconId is not passed to the renderer.
            MoPubNative moPubNative = new MoPubNativeAd.Builder()
                    .withActivity(context)
                    .withAdId(config.getAdId())
                    .nativeRender(binder.layoutId, binder.mainImageId, 0, binder.iconImageId,
                            binder.callToActionId, binder.titleId, binder.textId)
                    .networkListener(new MoPubNative.MoPubNativeNetworkListener() {
                        @Override
                        public void onNativeLoad(NativeAd nativeAd) {
                            pendingLoads.remove(config);
                            loadedAds.put(config, nativeAd);
                            AdListener listener = listenerOf(config);
                            if (listener != null) {
                                listener.onAdLoaded();
                            }
                        }

                        @Override
                        public void onNativeFail(NativeErrorCode errorCode) {
                            // Only the pending entry is cleared, so the slot stays empty and the
                            // next getAd retries.
                            pendingLoads.remove(config);
                            AdListener listener = listenerOf(config);
                            if (listener != null) {
                                // The code is the enum constant's position, so it shifts if
                                // NativeErrorCode's constants are reordered.
                                listener.onAdFailedToLoad(errorCode.ordinal());
                            }
                        }
                    })
                    .build();
            pendingLoads.put(config, moPubNative);
            moPubNative.makeRequest(new RequestParameters.Builder().build());
        }
    }

    /**
     * Drops and destroys the slot's ad and any load running for it.
     */
    public static void destroyAd(AdConfig.AdItemConfig config) {
        // A null from either remove passes none of the instanceof checks in destroy, so calling
        // this for a slot with nothing cached or pending does nothing.
        destroy(loadedAds.remove(config));
        destroy(pendingLoads.remove(config));
    }

    private static void destroy(Object ad) {
        if (ad instanceof NativeAd) {
            ((NativeAd) ad).destroy();
        } else if (ad instanceof MoPubNative) {
            ((MoPubNative) ad).destroy();
        } else if (ad instanceof MoPubInterstitial) {
            ((MoPubInterstitial) ad).destroy();
        }
    }

    /**
     * Null when no page is registered for the slot, when its page has been garbage collected, or
     * when the page gives no listener; every caller checks for it.
     */
    private static AdListener listenerOf(AdConfig.AdItemConfig config) {
        WeakReference<EntityAdListener> ref = entities.get(config);
        EntityAdListener entity = ref != null ? ref.get() : null;
        return entity != null ? entity.getAdListener(config) : null;
    }
}
