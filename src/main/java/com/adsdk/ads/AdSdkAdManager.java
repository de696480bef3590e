/*
 * Process-wide singleton holding the application context that AdLoadHelper builds ads with, a weak
 * reference to the current activity, and two mutable maps of native ad policies keyed by ad unit
 * id. Callers read and fill the maps through the getters, which return the maps themselves.
 */
package com.adsdk.ads;

import android.app.Activity;
import android.content.Context;

import com.adsdk.ads.config.ChannelAdPolicyData;
import com.adsdk.ads.config.NativeClickConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the ad SDK's context, the current activity and the native ad policies per ad unit.
 */
public class AdSdkAdManager {
    private static AdSdkAdManager instance;

    private Context context;
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private final Map<String, ChannelAdPolicyData> nativeChannelPolicy = new HashMap<>();
    private final Map<String, NativeClickConfig> nativePolicy = new HashMap<>();

    public static synchronized void init(Context context) {
        // Stores the application context rather than the one passed, so an activity handed in is
        // not kept.
        getInstance().context = context.getApplicationContext();
    }

    public static synchronized AdSdkAdManager getInstance() {
        if (instance == null) {
            instance = new AdSdkAdManager();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void registerActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void unregisterActivity(Activity activity) {
        // Clears only when this same activity is the registered one, so a page closing after a
        // newer one registered leaves the newer one in place.
        if (activityRef.get() == activity) {
            activityRef.clear();
        }
    }

    public void initialActivitySdk(Activity activity) {
        registerActivity(activity);
    }

    public Map<String, ChannelAdPolicyData> getNativeChannelPolicy() {
        return nativeChannelPolicy;
    }

    public Map<String, NativeClickConfig> getNativePolicy() {
        return nativePolicy;
    }
}
