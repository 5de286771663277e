/*
 * Builds the settings screen: a toolbar with back navigation, a label for the folder where
 * converted files are saved, the installed version, and six rows for choosing a folder, sharing,
 * feedback, rating, more apps and a version dialog. initViews binds the views, makes this fragment
 * the click listener for every row, fills the save path from preferences and registers a receiver
 * whose "SavePath" broadcasts replace that label later. onClick routes each row by view id to a
 * helper that starts an Intent, shows a dialog or hands off to MainActivity.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bsoft.core.MoreAppsDialog;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.utils.Preferences;
import syrivel.project.com.audioconvert.view.activity.MainActivity;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    private Toolbar toolbar;

    private View localSaveFileView;
    private View otherView;
    private View moreAppView;
    private View feedbackView;
    private View rateAppView;
    private View versionView;
    private TextView sourcePathText;
    /**
     * Kept as fields, but both are rebuilt on every version tap.
     */
    private AlertDialog.Builder versionDialogBuilder;
    private AlertDialog dialog;
    private MainActivity mainActivity;
    private TextView versionText;

    /**
     * Only the "SavePath" action is handled, and its "path" extra becomes the label text directly.
     * Because it writes to sourcePathText, registration must come after bindViews, which initViews
     * ensures by its order.
     */
    private BroadcastReceiver pathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "SavePath":
                    sourcePathText.setText(intent.getStringExtra("path"));
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void initViews() {
        // bindViews must fill the view fields before setClickListeners and loadSavePath use them,
        // and before the receiver can write to the label.
        setupToolbar();
        bindViews();
        setClickListeners();
        loadSavePath();
        // The receiver is registered on every initViews call and unregistered in onDestroyView. The
        // two must stay paired, or unregister throws for a receiver that was never registered.
        getContext().registerReceiver(pathReceiver, new IntentFilter("SavePath"));
    }

    private void setClickListeners() {
        localSaveFileView.setOnClickListener(this);
        otherView.setOnClickListener(this);
        moreAppView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        rateAppView.setOnClickListener(this);
        versionView.setOnClickListener(this);
    }

    private void setupToolbar() {
        toolbar = findView(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(view -> getFragmentManager().popBackStack());
    }

    private void bindViews() {
        // The cast needs the host activity to be MainActivity, or a ClassCastException is thrown;
        // chooseSavePath depends on this reference.
        mainActivity = (MainActivity) getActivity();

        // Initialize views
        sourcePathText = findView(R.id.source_save_file);
        versionText = findView(R.id.current_version);
        localSaveFileView = findView(R.id.local_save_file);
        otherView = findView(R.id.other);
        moreAppView = findView(R.id.more_app);
        feedbackView = findView(R.id.feedback);
        rateAppView = findView(R.id.rate_app);
        versionView = findView(R.id.version);

        try {
            // The label is the convert string, " :" and the installed versionName. getPackageInfo
            // declares NameNotFoundException; if it is thrown, the trace is printed and the label
            // keeps its layout text.
            versionText.setText(getString(R.string.convert) + " :" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void loadSavePath() {
        // A null default means no folder has been saved, and a fixed default directory is shown
        // instead; this method only displays the value and never writes the preference.
        String path = Preferences.getInstance().get("local_save_file", String.class, null);
        if (path == null) {
            sourcePathText.setText("/storage/emulated/0/AudioConvert");
        } else {
            sourcePathText.setText(path);
        }
    }

    @Override
    public void onClick(View view) {
        // Each row id maps to one action; any other id does nothing.
        switch (view.getId()) {
            case R.id.feedback:
                sendFeedback();
                break;
            case R.id.local_save_file:
                chooseSavePath();
                break;
            case R.id.more_app:
                showMoreApps();
                break;
            case R.id.other:
                shareApp(getContext(), getString(R.string.app_name));
                break;
            case R.id.rate_app:
                rateApp();
                break;
            case R.id.version:
                showVersionDialog();
                break;
        }
    }


    /**
     * Sends plain text made of the given name and a store listing address built from the package
     * name, wrapped in a chooser so the user picks the target app.
     */
    public void shareApp(Context context, String name) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, name + ": " + "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_tell_a_friend)));
    }

    private void showMoreApps() {
        MoreAppsDialog.show(getFragmentManager());
    }

    private void sendFeedback() {
        // ACTION_SENDTO with a mailto Uri keeps the chooser to mail apps; the subject joins the
        // app name and the feedback label.
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
        sendTo.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + getString(R.string.feed_back));
        startActivity(Intent.createChooser(sendTo, getString(R.string.feed_back)));
    }

    private void rateApp() {
        // The market scheme targets an installed store app; the flags keep it out of this app's
        // history and open it as a separate document task.
        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            getContext().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
        }
    }

    /**
     * A new builder and dialog are made on each tap, and the positive button only dismisses. Any
     * exception while reading package info or building the dialog is printed, and no dialog is
     * shown.
     */
    private void showVersionDialog() {
        try {
            String version = getString(R.string.version) + ": "
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionDialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
            versionDialogBuilder.setTitle(getResources().getString(R.string.audio));
            versionDialogBuilder.setMessage(version);
            versionDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), (di, which) -> {
                di.dismiss();
            });
            dialog = versionDialogBuilder.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void chooseSavePath() {
        // The chooser lives in MainActivity; this fragment's label changes only when a "SavePath"
        // broadcast reaches pathReceiver.
        mainActivity.openDirectoryChooser();
    }

    @Override
    public void onDestroyView() {
        // This mirrors the registration in initViews, which runs once each view is made.
        getContext().unregisterReceiver(pathReceiver);
        super.onDestroyView();
    }

}
