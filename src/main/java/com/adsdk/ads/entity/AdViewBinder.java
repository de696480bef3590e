/*
 * Immutable set of a native ad's layout resource and its view ids, read by AdLoadHelper when it
 * builds the native renderer.
 */
package com.adsdk.ads.entity;

/**
 * The layout of a native ad and the ids of its views.
 */
public class AdViewBinder {
    public final int layoutId;
    public final int privacyIconId;
    public final int iconImageId;
    public final int titleId;
    public final int textId;
    public final int mainImageId;
    public final int callToActionId;

    /**
     * All seven arguments are ints in a different order from the renderer call's, so a swapped
     * pair compiles and binds the wrong views.
     */
    public AdViewBinder(int layoutId, int privacyIconId, int iconImageId, int titleId, int textId,
                        int mainImageId, int callToActionId) {
        this.layoutId = layoutId;
        this.privacyIconId = privacyIconId;
        this.iconImageId = iconImageId;
        this.titleId = titleId;
        this.textId = textId;
        this.mainImageId = mainImageId;
        this.callToActionId = callToActionId;
    }
}
