/* Stand-in for Unity Ads' UnityAdsShowOptions (stubs/): empty show options. Not the real SDK. */
package com.unity3d.ads;

public class UnityAdsShowOptions {
    public UnityAdsShowOptions() {
    }
}
