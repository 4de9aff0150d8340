// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves:
// only the members the app calls. There is no ad network: a blank rewarded ad.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
