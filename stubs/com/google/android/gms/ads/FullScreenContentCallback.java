/* Stand-in for Google Mobile Ads' full-screen callback (see interstitial.InterstitialAd). */
package com.google.android.gms.ads;

/**
 * Only shown and dismissed can be heard here, whereas Google Mobile Ads also reports failures to
 * show, impressions and clicks.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
