/* Stand-in for Unity Ads' UnityAds (stubs/): load() contacts no ad server: it reports the
 * placement loaded, posted to the main looper. show() plays nothing and NEVER completes an ad by
 * itself: it calls onUnityAdsShowStart and then onUnityAdsShowComplete(placementId, SKIPPED), as
 * when a user skips the ad. Only after a test's own call to the stand-in-only
 * completeNextShowForTest does the next show complete with COMPLETED. Not the real SDK. */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    public enum UnityAdsShowError {
        NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION,
        ALREADY_SHOWING, INTERNAL_ERROR, TIMEOUT
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT
    }

    public enum UnityAdsShowCompletionState {
        SKIPPED, COMPLETED
    }

    private static boolean completeNextShow;

    private UnityAds() {
    }

    /**
     * STAND-IN ONLY, not in the real SDK: makes the next show() end with COMPLETED, as if the user
     * watched the ad to the end.
     */
    public static synchronized void completeNextShowForTest() {
        completeNextShow = true;
    }

    private static synchronized boolean takeCompletion() {
        boolean complete = completeNextShow;
        completeNextShow = false;
        return complete;
    }

    public static void load(String placementId, IUnityAdsLoadListener loadListener) {
        new Handler(Looper.getMainLooper()).post(() -> loadListener.onUnityAdsAdLoaded(placementId));
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions showOptions,
                            IUnityAdsShowListener showListener) {
        if (activity == null || placementId == null) {
            if (showListener != null) {
                showListener.onUnityAdsShowFailure(placementId, UnityAdsShowError.INVALID_ARGUMENT,
                        "activity and placementId must not be null");
            }
            return;
        }
        if (showListener == null) {
            return;
        }
        // Start and completion are both reported inside show() itself, before it returns. The real
        // SDK reports them later, as the ad plays.
        showListener.onUnityAdsShowStart(placementId);
        showListener.onUnityAdsShowComplete(placementId,
                takeCompletion() ? UnityAdsShowCompletionState.COMPLETED : UnityAdsShowCompletionState.SKIPPED);
    }
}
