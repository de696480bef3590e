package com.adsdk.ads;

import com.adsdk.ads.entity.AdViewBinder;

import java.util.Map;

public class AdConfig {

    public enum AdType {
        INTERSTITIAL, NATIVE
    }

    /**
     * One ad slot: its unit id, type, cache limit, native layout binder and extras.
     */
    public interface AdItemConfig {
        String getAdId();

        AdViewBinder getAdViewBinder();

        int getCacheLimit();

        Map<String, Object> getExtras();

        AdType getType();
    }
}
