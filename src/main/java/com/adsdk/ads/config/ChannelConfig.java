package com.adsdk.ads.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per install channel on/off flags of one demand.
 */
public class ChannelConfig {
    public String key;
    public boolean gp;
    public boolean ad;
    public boolean thr;
    public boolean app;

    /**
     * JSON, as AdParser.parseChannelConfig reads it back.
     */
    @Override
    public String toString() {
        try {
            return new JSONObject().put("key", key).put("gp", gp).put("ad", ad).put("thr", thr)
                    .put("app", app).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
