/* Stand-in for AdMob's RewardedAd (stubs/): a rewarded ad that shows nothing and NEVER grants a
 * reward by itself. show() calls onAdShowedFullScreenContent and then
 * onAdDismissedFullScreenContent, as when a user closes the ad early; only after a test's own call
 * to the stand-in-only grantNextShowForTest does the next show call onUserEarnedReward (between
 * the two). An ad can be shown once; a second show fails with onAdFailedToShowFullScreenContent.
 * load() contacts no ad server: it always delivers a fresh ad to onAdLoaded, posted to the main
 * looper. Not the real SDK. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static RewardItem nextGrant;

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        final RewardedAd ad = new RewardedAd(adUnitId);
        // The context and the request are ignored here, whereas the real load sends the request to
        // the ad server.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(ad));
    }

    /**
     * STAND-IN ONLY, not in the real SDK: makes the next show() of any RewardedAd grant a reward
     * of the given amount and type, as if the user watched the ad to the end. Without this call
     * no show() ever grants anything.
     */
    public static synchronized void grantNextShowForTest(int amount, String type) {
        nextGrant = new RewardItem() {
            @Override
            public int getAmount() {
                return amount;
            }

            @Override
            public String getType() {
                return type;
            }
        };
    }

    private static synchronized RewardItem takeGrant() {
        RewardItem grant = nextGrant;
        nextGrant = null;
        return grant;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /**
     * The activity is ignored here, whereas the real SDK opens the full-screen ad over it.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(
                        new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            }
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
        RewardItem grant = takeGrant();
        if (grant != null && listener != null) {
            listener.onUserEarnedReward(grant);
        }
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
