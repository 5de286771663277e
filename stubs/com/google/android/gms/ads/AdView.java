// Stand-in for the Google Mobile Ads banner view (not served): an empty view that never gets an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    /** The "no fill" error code: no ad was served. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad is ever served: posts onAdFailedToLoad(no fill) to the listener set by the time the
     * post runs, so a listener set right after this call still hears it.
     */
    public void loadAd(AdRequest request) {
        post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }
}
