package com.adsdk.ads.config;

/**
 * Per install channel integer values of one key.
 */
public class ChannelTimeConfig {
    public String key;
    public int gp;
    public int ad;
    public int thr;
    public int app;
}
