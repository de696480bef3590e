// Stand-in for the in-house ad SDK's remote-config client (com.adsdk.common.config.AdSdkConfigManager).
// There is no remote config service here: every update fails with NO_REMOTE_CONFIG.
package com.adsdk.common.config;

import android.content.Context;

public class AdSdkConfigManager {

    public enum ConfigType {
        BOOLEAN
    }

    public interface AdSdkConfigListener<T> {
        void onUpdateSuccess(ConfigType type, String key, T value);

        void onUpdateFailed(ConfigType type, String key, AdSdkConfigErrorCode error);

        void onCacheSuccess(ConfigType type, String key, T value);
    }

    public AdSdkConfigManager(Context context) {
    }

    public void getBoolean(String key, AdSdkConfigListener<Boolean> listener) {
        listener.onUpdateFailed(ConfigType.BOOLEAN, key, AdSdkConfigErrorCode.NO_REMOTE_CONFIG);
    }

    public void clean() {
    }
}
