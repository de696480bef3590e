// Stand-in for the MoPub fork's com.mopub.nativeads.MoPubNativeAdLoader (its Builder; the members
// com.adsdk.ads.utils.NativeAdUtils calls).
package com.mopub.nativeads;

public class MoPubNativeAdLoader {

    public static class Builder {
        public Builder addExcludeClass(String className) {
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
    }
}
