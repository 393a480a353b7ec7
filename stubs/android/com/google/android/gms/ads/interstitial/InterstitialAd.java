/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here):
 * load hands back an ad at once; show reports it shown, then dismissed on the main looper's next
 * turn, as if the user closed it, or reports nextShowError, when a test has set it, once.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    public static AdError nextShowError;
    private FullScreenContentCallback callback = new FullScreenContentCallback();

    /**
     * Ignores its arguments and answers at once with a new ad, never failing, while the SDK loads
     * asynchronously and can fail.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        loadCallback.onAdLoaded(new InterstitialAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (nextShowError != null) {
            AdError error = nextShowError;
            nextShowError = null;
            callback.onAdFailedToShowFullScreenContent(error);
            return;
        }
        callback.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
