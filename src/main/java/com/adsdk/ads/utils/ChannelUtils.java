/*
 * Picks one of four per-channel values from a JSON config, based on the install channel that
 * InstallReferrerReceiver reports for the context. Both methods use the same mapping: 10003 reads
 * ad, 10002 reads app, 20000 reads thr, and 10001 or any other code reads gp.
 */
package com.adsdk.ads.utils;

import android.content.Context;

import com.adsdk.ads.config.ChannelConfig;
import com.adsdk.ads.config.ChannelTimeConfig;
import com.base.sdk.receiver.InstallReferrerReceiver;

public class ChannelUtils {

    /**
     * Returns false when the config string is empty or not a JSON object. For
     * {"gp":true,"ad":false}, channel 10001 gives true, and an unlisted channel such as 5 also
     * falls back to gp and gives true.
     */
    public static boolean isEnableByChannel(Context context,String value) {
        int channel = InstallReferrerReceiver.getChannel(context);
        ChannelConfig channelConfig = AdParser.parseChannelConfig(value);
        boolean isEnable = false;
        if(channelConfig != null) {
            switch(channel) {
                case 10003:
                    isEnable = channelConfig.ad;
                    break;
                case 10002:
                    isEnable = channelConfig.app;
                    break;
                case 20000:
                    isEnable = channelConfig.thr;
                    break;
                case 10001:
                default:
                    isEnable = channelConfig.gp;
                    break;
            }
        }
        return isEnable;
    }

    public static int getIntegerByChannel(Context context,String value) {
        int channel = InstallReferrerReceiver.getChannel(context);
        ChannelTimeConfig channelTimeConfig = AdParser.parseChannelTimeConfig(value);
        // Stays -1 only when parseChannelTimeConfig returned null, so callers can tell that the
        // config was unreadable.
        int result = -1;
        if(channelTimeConfig != null) {
            switch(channel) {
                case 10003:
                    result = channelTimeConfig.ad;
                    break;
                case 10002:
                    result = channelTimeConfig.app;
                    break;
                case 20000:
                    result = channelTimeConfig.thr;
                    break;
                case 10001:
                default:
                    result = channelTimeConfig.gp;
                    break;
            }
        }
        return result;
    }



}
