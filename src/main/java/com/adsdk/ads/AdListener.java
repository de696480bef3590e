package com.adsdk.ads;

/**
 * Callbacks of one ad slot; override the ones needed.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdContentLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }

    public void onAdClosed() {
    }
}
