// Stand-in for the maker's com.bsoft.core MoreAppsDialog (not served): a plain dialog listing no apps.
package com.bsoft.core;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

public class MoreAppsDialog extends DialogFragment {
    public static void show(FragmentManager fragmentManager) {
        new MoreAppsDialog().show(fragmentManager, "more_apps");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("More apps")
                .setMessage("No other apps are listed.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
