// Stand-in for the Google Mobile Ads AdListener (not served); subclasses override what they need.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
