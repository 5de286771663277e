// Stand-in for the maker's com.bsoft.core ExitDialog (not served): asks whether to exit, no ad.
package com.bsoft.core;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

public class ExitDialog {
    /** Called when the user confirms the exit. */
    public interface OnExitListener {
        void onExit();
    }

    private final Activity activity;
    private final OnExitListener listener;
    private final boolean cancelable;

    private ExitDialog(Builder builder) {
        activity = builder.activity;
        listener = builder.listener;
        cancelable = builder.cancelable;
    }

    /** Shows the question; yes closes the dialog and calls the listener, no just closes it. */
    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle("Exit?")
                .setMessage("Do you want to exit?")
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    listener.onExit();
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static class Builder {
        private final Activity activity;
        private final OnExitListener listener;
        private boolean cancelable = true;

        /** The ad unit id is ignored: no ad is shown. */
        public Builder(Activity activity, String adId, OnExitListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Kept for the callers; confirming always closes the dialog. */
        public Builder setAutoDismiss(boolean autoDismiss) {
            return this;
        }

        public ExitDialog build() {
            return new ExitDialog(this);
        }
    }
}
