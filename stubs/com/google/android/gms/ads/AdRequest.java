// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves:
// only the members the app calls. There is no ad network: a blank rewarded ad.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
