// Stand-in for the maker's com.bsoft.core InterstitialAdHelper (not served): never shows an ad.
package com.bsoft.core;

import android.content.Context;

public class InterstitialAdHelper {
    public InterstitialAdHelper(Context context) {
    }

    public InterstitialAdHelper setAdUnitId(String adUnitId) {
        return this;
    }

    public InterstitialAdHelper setAutoShow(boolean autoShow) {
        return this;
    }

    /** Loads nothing: no ad is ever served. */
    public void load() {
    }

    /** Shows nothing: no ad is ever served. */
    public void show() {
    }
}
