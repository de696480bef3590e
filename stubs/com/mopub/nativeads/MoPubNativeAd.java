// Stand-in for the MoPub fork's com.mopub.nativeads.MoPubNativeAd (its Builder; called members only).
// The first renderer set decides the ad layout; the network answers with one plain local ad.
package com.mopub.nativeads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MoPubNativeAd {

    public static class Builder {
        private String adId;
        private NativeAd.Binder binder;
        private MoPubNative.MoPubNativeNetworkListener listener;
        private final List<String> excludeClasses = new ArrayList<>();

        public Builder withActivity(Context context) {
            return this;
        }

        public Builder withAdId(String adId) {
            this.adId = adId;
            return this;
        }

        public Builder withSyncImage(boolean syncImage) {
            return this;
        }

        public Builder titleClickable(boolean clickable) {
            return this;
        }

        public Builder descClickable(boolean clickable) {
            return this;
        }

        public Builder mainImageClickable(boolean clickable) {
            return this;
        }

        public Builder iconClickable(boolean clickable) {
            return this;
        }

        public Builder addExcludeClass(String className) {
            excludeClasses.add(className);
            return this;
        }

        /** Unified native layout: main image, ad view, icon, call-to-action, title, text. */
        public Builder nativeRender(int layoutId, int mainImageId, int adViewId, int iconId, int callToActionId,
                                    int titleId, int textId) {
            return bind(layoutId, mainImageId, iconId, titleId, textId, callToActionId);
        }

        /** Static native layout: main image, icon, title, text, call-to-action, privacy icon. */
        public Builder staticRenderer(int layoutId, int mainImageId, int iconId, int titleId, int textId,
                                      int callToActionId, int privacyId) {
            return bind(layoutId, mainImageId, iconId, titleId, textId, callToActionId);
        }

        public Builder mediaRenderer(int layoutId, int mainImageId, int iconId, int titleId, int textId,
                                     int callToActionId, int privacyId) {
            return bind(layoutId, mainImageId, iconId, titleId, textId, callToActionId);
        }

        public Builder fanStaticRenderer(int layoutId, int mainImageId, int iconId, int titleId, int textId,
                                         int callToActionId, int privacyId) {
            return bind(layoutId, mainImageId, iconId, titleId, textId, callToActionId);
        }

        public Builder fanMediaRenderer(int layoutId, int mainImageId, int iconId, int titleId, int textId,
                                        int callToActionId, int privacyId) {
            return bind(layoutId, mainImageId, iconId, titleId, textId, callToActionId);
        }

        public Builder googleRenderer(int installLayoutId, int contentLayoutId, int mainImageId, int iconId,
                                      int titleId, int textId, int callToActionId, int ratingId, int storeId) {
            return bind(installLayoutId, mainImageId, iconId, titleId, textId, callToActionId);
        }

        public Builder videoBannerRenderer(int layoutId, int bannerId) {
            return this;
        }

        public Builder networkListener(MoPubNative.MoPubNativeNetworkListener listener) {
            this.listener = listener;
            return this;
        }

        public MoPubNative build() {
            return new MoPubNative(adId, binder, listener);
        }

        private Builder bind(int layoutId, int mainImageId, int iconId, int titleId, int textId, int callToActionId) {
            if (binder == null) {
                binder = new NativeAd.Binder();
                binder.layoutId = layoutId;
                binder.mainImageId = mainImageId;
                binder.iconId = iconId;
                binder.titleId = titleId;
                binder.textId = textId;
                binder.callToActionId = callToActionId;
            }
            return this;
        }
    }
}
