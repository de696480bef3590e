package com.adsdk.ads.config;

/**
 * Which parts of one ad unit's native ad take clicks.
 */
public class NativeClickConfig {
    public String id;
    public boolean title_enable;
    public boolean description_enable;
    public boolean icon_image_enable;
    public boolean main_image_enable;
}
