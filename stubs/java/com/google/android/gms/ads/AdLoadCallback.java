/* Stand-in for AdMob's AdLoadCallback (stubs/): told when an ad has loaded or failed to.
 * Not the real SDK. */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
