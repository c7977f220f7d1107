/*
 * Stand-in for the Google Mobile Ads SDK: the callbacks of a banner, an interstitial or an ad loader.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
