/* Stand-in for AdMob's RewardItem (stubs/): what a rewarded ad grants. Not the real SDK. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
