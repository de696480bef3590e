// Stand-in for the in-house ad SDK's remote-config error codes (com.adsdk.common.config).
package com.adsdk.common.config;

public enum AdSdkConfigErrorCode {
    NO_REMOTE_CONFIG
}
