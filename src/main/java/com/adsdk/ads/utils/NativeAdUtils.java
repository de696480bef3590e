/*
 * Applies the native-ad policies held by AdSdkAdManager to MoPub native ad builders, with matching
 * overloads for MoPubNativeAdLoader.Builder and MoPubNativeAd.Builder. filterChannelDemand
 * excludes each demand entry that the current channel disables. filterClickable copies four
 * clickable flags from the click policy stored under the key. When no policy is stored for the
 * key, the builder is left untouched.
 */
package com.adsdk.ads.utils;

import android.content.Context;

import com.adsdk.ads.AdSdkAdManager;
import com.adsdk.ads.config.ChannelAdPolicyData;
import com.adsdk.ads.config.ChannelConfig;
import com.adsdk.ads.config.NativeClickConfig;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.MoPubNativeAdLoader;

public class NativeAdUtils {

    /**
     * Each entity's string form is parsed again by ChannelUtils.isEnableByChannel. If the entity's
     * flag for the current channel is false, or its string does not parse, its key is passed to
     * addExcludeClass.
     */
    public static void filterChannelDemand(Context context, MoPubNativeAdLoader.Builder builder, String key) {
        ChannelAdPolicyData channelAdPolicyData = AdSdkAdManager.getInstance().getNativeChannelPolicy().get(key);
        if(channelAdPolicyData != null) {
            for(ChannelConfig channelConfig : channelAdPolicyData.entities) {
                if(!ChannelUtils.isEnableByChannel(context,channelConfig.toString())) {
                    builder.addExcludeClass(channelConfig.key);
                }
            }
        }
    }

    /**
     * Same filtering as the loader overload above, applied to a single MoPubNativeAd builder.
     */
    public static void filterChannelDemand(Context context, MoPubNativeAd.Builder builder, String key) {
        ChannelAdPolicyData channelAdPolicyData = AdSdkAdManager.getInstance().getNativeChannelPolicy().get(key);
        if(channelAdPolicyData != null) {
            for(ChannelConfig channelConfig : channelAdPolicyData.entities) {
                if(!ChannelUtils.isEnableByChannel(context,channelConfig.toString())) {
                    builder.addExcludeClass(channelConfig.key);
                }
            }
        }
    }

    /**
     * Sets title, description, main image and icon clickability from the stored flags; without a
     * stored config the builder keeps its own settings.
     */
    public static void filterClickable(MoPubNativeAd.Builder builder, String key) {
        NativeClickConfig nativeClickConfig = AdSdkAdManager.getInstance().getNativePolicy().get(key);
        if(nativeClickConfig != null) {
            builder.titleClickable(nativeClickConfig.title_enable);
            builder.descClickable(nativeClickConfig.description_enable);
            builder.mainImageClickable(nativeClickConfig.main_image_enable);
            builder.iconClickable(nativeClickConfig.icon_image_enable);
        }
    }

   /**
    * Loader counterpart of the filterClickable overload above, with the same four flags.
    */
   public static void filterClickable(MoPubNativeAdLoader.Builder builder, String key) {
        NativeClickConfig nativeClickConfig = AdSdkAdManager.getInstance().getNativePolicy().get(key);
        if(nativeClickConfig != null) {
            builder.titleClickable(nativeClickConfig.title_enable);
            builder.descClickable(nativeClickConfig.description_enable);
            builder.mainImageClickable(nativeClickConfig.main_image_enable);
            builder.iconClickable(nativeClickConfig.icon_image_enable);
        }
    }
    
}
