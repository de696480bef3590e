package com.adsdk.ads.config;

import java.util.List;

/**
 * The demand policy of one ad unit.
 */
public class ChannelAdPolicyData {
    public String id;
    public List<ChannelConfig> entities;
}
