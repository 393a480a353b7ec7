/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here):
 * the callbacks of a full-screen ad, each doing nothing unless overridden.
 */
package com.google.android.gms.ads;

public class FullScreenContentCallback {
    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}
