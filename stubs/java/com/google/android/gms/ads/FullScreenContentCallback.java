/* Stand-in for AdMob's FullScreenContentCallback (stubs/): events of a full-screen ad.
 * Not the real SDK. */
package com.google.android.gms.ads;

/**
 * Unlike the SDK's FullScreenContentCallback, no onAdClicked or onAdImpression callbacks are
 * declared.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
