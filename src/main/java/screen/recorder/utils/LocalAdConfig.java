/*
 * Lists the app's ad placements as enum constants that the ad SDK reads through
 * AdConfig.AdItemConfig. Each constant holds an ad unit id, an ad type and a cache limit. Native
 * ads also hold a view binder and an extras map. The interstitial constant passes null for both.
 */
package screen.recorder.utils;

import com.adsdk.ads.AdConfig;
import com.adsdk.ads.entity.AdViewBinder;

import java.util.HashMap;
import java.util.Map;

import screen.recorder.R;
import screen.recorder.ads.AdExtras;

public enum LocalAdConfig implements AdConfig.AdItemConfig {

    /* 录视频-点播放点（插屏） */
    ENUM_SCREEN_FULL_VIDEO_PLAY_VIDEO("7deb9c02ba9b49d2b7546d470a832175", AdConfig.AdType.INTERSTITIAL, 0, null, null),
    /* 录屏结果(native) */
    ENUM_SCREEN_VIDEO_RECORDING_RESULT_NATIVE("6027e287f2a349c997ef2fdfbebd65a1", AdConfig.AdType.NATIVE, 0,
            new AdViewBinder(R.layout.layout_native_ads, R.id.native_ads_privacy, R.id.native_ads_app_icon,
                    R.id.native_ads_title,
                    R.id.native_ads_desc, R.id.native_ads_cover_img, R.id.native_ads_cta),
            AdExtras.extras);



    private final String adId;
    private final AdConfig.AdType type;
    private final int cacheLimit;
    private AdViewBinder adViewBinder;
    private Map<String, Object> extras;


    /**
     * The arguments come in the order id, type, cacheCount, binder, extras. cacheCount is stored
     * as cacheLimit, and both constants pass 0.
     */
    LocalAdConfig(String adId,  AdConfig.AdType type, int cacheCount, AdViewBinder viewBinder, Map<String, Object> extras) {
        this.adId = adId;
        this.type = type;
        this.adViewBinder = viewBinder;
        this.cacheLimit = cacheCount;
        this.extras = extras;
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public AdViewBinder getAdViewBinder() {
        // Null for the interstitial constant. Only the native constant maps its layout and view
        // ids here.
        return adViewBinder;
    }

    @Override
    public int getCacheLimit() {
        return cacheLimit;
    }

    @Override
    public Map<String, Object> getExtras() {
        // On the first call a null map is replaced with an empty HashMap, so this never returns
        // null. That map is then kept and returned to every later caller.
        if(extras == null){
            extras = new HashMap<>();
        }
        return extras;
    }

    @Override
    public AdConfig.AdType getType() {
        return type;
    }
}
