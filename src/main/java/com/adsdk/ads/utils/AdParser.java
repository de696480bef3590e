/*
 * Turns JSON strings of ad configuration into the config objects ChannelAdPolicyData,
 * ChannelConfig, ChannelTimeConfig and NativeClickConfig. Each parse method returns null for a
 * null or empty string, or for text that is not a JSON object. Each one catches JSONException and
 * only prints it, so a field that fails to read leaves a partly filled object. The list and policy
 * parsers walk an "entities" array and turn each element back into a string with toString, then
 * pass it to the single-object parser for that type.
 */
package com.adsdk.ads.utils;

import android.text.TextUtils;

import com.adsdk.ads.config.ChannelAdPolicyData;
import com.adsdk.ads.config.ChannelConfig;
import com.adsdk.ads.config.ChannelTimeConfig;
import com.adsdk.ads.config.NativeClickConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdParser {

    /**
     * Builds a policy only when the object has "id", and returns null otherwise even if "entities"
     * exists. Each element of "entities" goes through parseChannelConfig, so
     * {"id":"p","entities":[{"key":"a","gp":true}]} gives one ChannelConfig with key "a" and gp
     * true.
     */
    public static ChannelAdPolicyData parseAdPolicyData(String data) {
        ChannelAdPolicyData adPolicyData = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("id")) {
                    adPolicyData = new ChannelAdPolicyData();
                    // The id is set before the entities are read, so a bad element later on still
                    // returns a policy that has its id.
                    adPolicyData.id = jsonObject.getString("id");
                    if (jsonObject.has("entities")) {
                        List<ChannelConfig> datas = new ArrayList<>();
                        JSONArray jsonArray = jsonObject.getJSONArray("entities");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            ChannelConfig channelConfig = AdParser.parseChannelConfig(object.toString());
                            datas.add(channelConfig);
                        }
                        // Assigned only after every element has parsed; a JSONException inside the
                        // loop skips this line and the policy keeps no entities list from this
                        // call.
                        adPolicyData.entities = datas;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return adPolicyData;
    }

    /**
     * Returns null when "entities" is missing and an empty list when it is an empty array. An
     * element without "id" is added as a null entry, because nothing checks the result of
     * parseAdPolicyData. If an element is not an object, getJSONObject throws and the list built
     * up to that point is returned.
     */
    public static List<ChannelAdPolicyData> parseAdPolicyList(String data) {
        List<ChannelAdPolicyData> adPolicyData = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("entities")) {
                    adPolicyData = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.getJSONArray("entities");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        ChannelAdPolicyData policyData = AdParser.parseAdPolicyData(object.toString());
                        adPolicyData.add(policyData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return adPolicyData;
    }

    public static ChannelConfig parseChannelConfig(String data) {
        ChannelConfig channelConfig = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // The config is created before any field is read, so a flag that getBoolean cannot
                // read returns the config with only the earlier fields filled.
                channelConfig = new ChannelConfig();
                // The key comes from the first of "key", "demand" and "id" that is present: for
                // {"demand":"x","id":"y"} the key is "x". With none of them, key is left unset.
                if (jsonObject.has("key")) {
                    channelConfig.key = jsonObject.getString("key");
                } else if (jsonObject.has("demand")) {
                    channelConfig.key = jsonObject.getString("demand");
                } else if (jsonObject.has("id")) {
                    channelConfig.key = jsonObject.getString("id");
                }
                // Each flag is copied only when present; a missing flag keeps the value
                // ChannelConfig starts with.
                if (jsonObject.has("gp")) {
                    channelConfig.gp = jsonObject.getBoolean("gp");
                }
                if (jsonObject.has("ad")) {
                    channelConfig.ad = jsonObject.getBoolean("ad");
                }
                if (jsonObject.has("thr")) {
                    channelConfig.thr = jsonObject.getBoolean("thr");
                }
                if (jsonObject.has("app")) {
                    channelConfig.app = jsonObject.getBoolean("app");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return channelConfig;
    }

    /**
     * Same shape as parseChannelConfig, but the per-channel values are ints read with getInt and
     * the key comes only from "key". A value getInt cannot read throws and leaves the later fields
     * unread.
     */
    public static ChannelTimeConfig parseChannelTimeConfig(String data) {
        ChannelTimeConfig channelTimeConfig = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                channelTimeConfig = new ChannelTimeConfig();
                if (jsonObject.has("key")) {
                    channelTimeConfig.key = jsonObject.getString("key");
                }
                if (jsonObject.has("gp")) {
                    channelTimeConfig.gp = jsonObject.getInt("gp");
                }
                if (jsonObject.has("ad")) {
                    channelTimeConfig.ad = jsonObject.getInt("ad");
                }
                if (jsonObject.has("thr")) {
                    channelTimeConfig.thr = jsonObject.getInt("thr");
                }
                if (jsonObject.has("app")) {
                    channelTimeConfig.app = jsonObject.getInt("app");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return channelTimeConfig;
    }

    /**
     * Reads an optional "id" and four booleans that say which parts of a native ad are clickable;
     * missing keys keep the defaults of NativeClickConfig.
     */
    public static NativeClickConfig parseNativeClickConfig(String data) {
        NativeClickConfig nativeClickConfig = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                nativeClickConfig = new NativeClickConfig();
                if (jsonObject.has("id")) {
                    nativeClickConfig.id = jsonObject.getString("id");
                }
                if (jsonObject.has("title_enable")) {
                    nativeClickConfig.title_enable = jsonObject.getBoolean("title_enable");
                }
                if (jsonObject.has("description_enable")) {
                    nativeClickConfig.description_enable = jsonObject.getBoolean("description_enable");
                }
                if (jsonObject.has("icon_image_enable")) {
                    nativeClickConfig.icon_image_enable = jsonObject.getBoolean("icon_image_enable");
                }
                if (jsonObject.has("main_image_enable")) {
                    nativeClickConfig.main_image_enable = jsonObject.getBoolean("main_image_enable");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return nativeClickConfig;
    }

    /**
     * Returns null when "entities" is missing; otherwise returns one NativeClickConfig per array
     * element. An element that is not an object throws and stops the loop, and the items collected
     * so far are returned.
     */
    public static List<NativeClickConfig> parseNativeClickConfigList(String data) {
        List<NativeClickConfig> datas = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject.has("entities")) {
                    datas = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.getJSONArray("entities");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        NativeClickConfig nativeClickConfig = parseNativeClickConfig(object.toString());
                        if (nativeClickConfig != null) {
                            datas.add(nativeClickConfig);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return datas;
    }
}
