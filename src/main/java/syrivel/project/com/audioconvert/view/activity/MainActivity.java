/*
 * Hosts the main screen: a toolbar, a two-tab pager of video and audio lists, a banner ad, an
 * interstitial ad and an exit dialog, plus fragments that the menu pushes over the lnMain
 * container. A broadcast receiver is registered in onCreate and unregistered in onDestroy, and it
 * opens and closes a modal progress dialog. The dialog's value arrives through the static
 * progressHandler as messages with what 1 and an Integer percentage. The class also picks an
 * output folder, through the system tree picker on Lollipop and later or a
 * DirectoryChooserFragment before that, stores the choice in Preferences and announces it with a
 * SavePath broadcast.
 */
package syrivel.project.com.audioconvert.view.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.bsoft.core.ExitDialog;
import com.bsoft.core.InterstitialAdHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.service.ConvertService;
import syrivel.project.com.audioconvert.utils.DebugLog;
import syrivel.project.com.audioconvert.utils.FileUtils;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.utils.Preferences;
import syrivel.project.com.audioconvert.view.adapter.MainPagerAdapter;
import syrivel.project.com.audioconvert.view.fragment.ConvertFragment;
import syrivel.project.com.audioconvert.view.fragment.RecordingListFragment;
import syrivel.project.com.audioconvert.view.fragment.SearchFragment;
import syrivel.project.com.audioconvert.view.fragment.SettingFragment;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class MainActivity extends AppCompatActivity implements DirectoryChooserFragment.OnFragmentInteractionListener {
    private Toolbar toolbar;
    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private DirectoryChooserFragment directoryChooser;
    private AdView adView;
    private InterstitialAdHelper interstitialAd;
    /**
     * Public and static so code outside this activity can post progress to it. It is null until
     * createProgressHandler runs and is replaced each time that method runs; it always reads the
     * current progressDialog field.
     */
    public static Handler progressHandler;
    /**
     * Non-null only while the conversion dialog is open. dismissProgressDialog and the FAIL branch
     * set it back to null, so the null checks elsewhere mean that no dialog is showing.
     */
    private ProgressDialog progressDialog = null;
    private static final int TAB_VIDEO = 0;
    private static final int TAB_AUDIO = 1;
    /**
     * These are the values passed to showProgressDialog; only AUDIO_TYPE produces a dialog.
     */
    private static final int AUDIO_TYPE = 1;
    private static final int VIDEO_TYPE = 2;
    /**
     * Set to 1 when the user presses Cancel in the progress dialog; nothing in this class resets
     * it to 0.
     */
    public static int convertCancelled = 0;
    /**
     * Index of the current tab, TAB_VIDEO 0 or TAB_AUDIO 1. The tab listener keeps it up to date,
     * and it is passed to SearchFragment under the key enity.
     */
    private int selectedTab = 0;
    /**
     * Shown on back press at the root. It is built in onCreate with finish as its callback, and it
     * is neither cancelable nor auto-dismissed.
     */
    private ExitDialog exitDialog;
    /**
     * Reacts to three broadcast actions: dialog_decode opens the progress dialog and a fresh
     * handler, while update_data and FAIL close it. Any other action falls to default and is
     * ignored.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "dialog_decode":
                    showProgressDialog(AUDIO_TYPE);
                    createProgressHandler();
                    break;
                case "update_data":
                    dismissProgressDialog();
                    break;
                // Has the same effect as dismissProgressDialog, written out inline.
                case "FAIL": {
                    Log.d("xxxxxxxx", "adfasdfasdfasd");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;

                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * Does nothing when no dialog is open. Otherwise it closes the dialog and clears the field, so
     * a later showProgressDialog starts from a new instance.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showExitDialog() {
        exitDialog.show();
    }

    /**
     * Builds a non-cancelable horizontal dialog that starts at 0, so the back key cannot close it.
     * Any type other than AUDIO_TYPE is ignored and leaves progressDialog as it was.
     */
    private void showProgressDialog(int type) {
        if (type == AUDIO_TYPE) {
            progressDialog = new ProgressDialog(this, R.style.StyleProgess);
            progressDialog.setMessage(getString(R.string.save_file));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancel marks convertCancelled, stops ConvertService and closes this dialog.
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
                convertCancelled = 1;
                stopService(new Intent(MainActivity.this, ConvertService.class));
                dialog.dismiss();
            });
            progressDialog.setProgress(0);
            progressDialog.show();
        }
    }


    @SuppressLint("HandlerLeak")
    private void createProgressHandler() {
        // The no-argument Handler binds to the calling thread's looper. The callers are onCreate
        // and the receiver's onReceive, both on the main thread, so setProgress runs on the UI
        // thread.
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 1 is handled, and msg.obj must be an Integer or the cast throws.
                // Updates that arrive after the dialog has been dismissed are dropped by the null
                // check.
                if (msg.what == 1) {
                    if (progressDialog != null) {
                        progressDialog.setProgress((Integer) msg.obj);
                    }
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.init(this);
        setContentView(R.layout.activity_main);
        setupToolbar();
        setupTabs();
        createTempFolder();
        // If ConvertService is already running when the activity is created, the progress dialog
        // and handler are rebuilt so updates reach this instance.
        restoreProgressIfRunning();
        setupBannerAd();
        // The receiver is registered only at this point in onCreate, so broadcasts sent earlier
        // are not seen by this instance.
        setupInterstitialAndReceiver();
        // Passing finish as the callback means the exit dialog is what ends the activity when back
        // is pressed with an empty back stack.
        exitDialog = new ExitDialog.Builder(this, getString(R.string.admod_native_id), MainActivity.this::finish)
                .setCancelable(false)
                .setAutoDismiss(false)
                .build();

    }

    /**
     * Loads the interstitial up front with auto-show off, so it appears only when
     * showInterstitialAd or a menu action calls show.
     */
    private void setupInterstitialAndReceiver() {
        interstitialAd = new InterstitialAdHelper(this)
                .setAdUnitId(getString(R.string.admob_full_id))
                .setAutoShow(false);
        interstitialAd.load();

        IntentFilter filter = new IntentFilter();
        filter.addAction("dialog_decode");
        filter.addAction("update_data");
        filter.addAction("FAIL");
        // Pairs with unregisterReceiver in onDestroy; the two calls must stay matched.
        registerReceiver(actionReceiver, filter);
    }

    /**
     * With force true, the ad is shown at once and the method returns. A null helper means nothing
     * is shown either way.
     */
    public void showInterstitialAd(boolean force) {
        DebugLog.log("xxx 11111111");
        if (force && interstitialAd != null) {
            DebugLog.log("xxx 2222222");
            interstitialAd.show();
            return;
        }
        if (System.currentTimeMillis() % 1 == 0 && interstitialAd != null) {
            interstitialAd.show();
        }
    }

    private void restoreProgressIfRunning() {
        if (MediaUtils.isServiceRunning(ConvertService.class, this)) {
            showProgressDialog(AUDIO_TYPE);
            createProgressHandler();
        }
    }

    private void createTempFolder() {
        // The path is built by concatenating the external storage root with a fixed relative
        // folder. mkdir creates only the final .temp level, so it takes effect only when
        // AudioConvert already exists.
        File folder = new File(Environment.getExternalStorageDirectory() + "/AudioConvert/.temp");
        if (!folder.exists()) {
            folder.mkdir();
        }
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void setupBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView = findViewById(R.id.adView);
        // The load starts before the listener is attached. The listener hides the banner when
        // loading fails and shows it when loading succeeds.
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e("xxxx", "failed");
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e("xxxx", "onAdLoaded");
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupTabs() {
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabs = findViewById(R.id.tabLayout);
        tabs.setupWithViewPager(viewPager);
        // getTabAt(0) and getTabAt(1) assume the adapter supplies at least two pages; with fewer
        // pages getTabAt returns null and these lines throw.
        tabs.getTabAt(0).setIcon(R.drawable.ic_video);
        tabs.getTabAt(1).setIcon(R.drawable.ic_music);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions other than 0 and 1 leave selectedTab unchanged.
                switch (tab.getPosition()) {
                    case TAB_VIDEO:
                        selectedTab = TAB_VIDEO;
                        break;
                    case TAB_AUDIO:
                        selectedTab = TAB_AUDIO;
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // History and settings slide a new fragment over lnMain with animations and then show the
        // interstitial; search passes the tab index and shows no ad. Each fragment goes on the
        // back stack so onBackPressed can pop it. Every item, known or not, returns true.
        switch (item.getItemId()) {
            case R.id.item_history: {
                Fragment fragment = new RecordingListFragment();
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left,
                        R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left).
                        add(R.id.lnMain, fragment,
                                MainActivity.class.getName()).addToBackStack(null).commit();
                if (interstitialAd != null) {
                    interstitialAd.show();
                }
                break;
            }
            case R.id.item_search: {
                Fragment fragment = new SearchFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("enity", selectedTab);
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().
                        add(R.id.lnMain, fragment,
                                MainActivity.class.getName()).addToBackStack(null).commit();
                break;
            }
            case R.id.item_setting: {
                Fragment fragment = new SettingFragment();
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left,
                        R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left).
                        add(R.id.lnMain, fragment,
                                MainActivity.class.getName()).addToBackStack(null).commit();
                if (interstitialAd != null) {
                    interstitialAd.show();
                }
            }
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        // Any pushed fragment is popped first. Only at the root does back open the exit dialog,
        // whose callback finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            showExitDialog();
        }
    }

    /**
     * On Lollipop and later, the system folder picker starts with request code 12, which
     * onActivityResult matches. Older versions show a DirectoryChooserFragment that reports back
     * through onSelectDirectory or onCancelChooser.
     */
    public void openDirectoryChooser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 12);
        } else {
            // directoryChooser is assigned only on this branch, and the listener methods below
            // dismiss it, so they depend on this branch having run.
            directoryChooser =
                    DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder()
                            .newDirectoryName("AudioConvert")
                            .allowReadOnlyDirectory(true)
                            .allowNewDirectoryNameModification(true)
                            .build());
            directoryChooser.show(getFragmentManager(), null);
        }
    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        // Both branches broadcast the path with a trailing slash; only outside save mode is it
        // also stored as local_save_file. For example, choosing /sdcard/Music sends
        // /sdcard/Music/.
        if (ConvertFragment.taskIndex == ConvertFragment.saveMode) {
            sendBroadcast(new Intent("SavePath").putExtra("path", path + "/"));
            directoryChooser.dismiss();
        } else {
            Preferences.getInstance().put("local_save_file", path + "/");
            sendBroadcast(new Intent("SavePath").putExtra("path", path + "/"));
            directoryChooser.dismiss();
        }
    }

    @Override
    public void onCancelChooser() {
        directoryChooser.dismiss();
    }

    /**
     * Cuts the picked tree URI just after its first percent-escape, stores that string as
     * copy_utils and returns it as a Uri. A result with no data returns null and stores nothing.
     */
    private Uri parseTreeUri(Intent resultData) {
        Uri treeUri = resultData.getData();
        if (treeUri != null) {
            String uriString = treeUri.toString();
            DebugLog.log("TEST_FOLDER", "treeUri.toString() before=" + uriString);
            // cut the uri right after its first percent-encoded character
            int index = uriString.indexOf("%");
            if (index > -1) {
                // index + 3 keeps the % and the two characters after it, so abc%3Adef becomes
                // abc%3A. A URI without % stays whole.
                uriString = uriString.substring(0, index + 3);
            }
            Preferences.getInstance().put("copy_utils", uriString);
            treeUri = Uri.parse(uriString);
            DebugLog.log("TEST_FOLDER", "treeUri.toString() after=" + uriString);
        }
        return treeUri;
    }

    /**
     * Handles only request 12 with RESULT_OK on Lollipop and later. treeUri is the full picked
     * URI, treeUriCopy is the shortened one from parseTreeUri, and path is the file path that
     * FileUtils derives from treeUri.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri treeUri = resultData.getData();
                Uri treeUriCopy = parseTreeUri(resultData);
                String path = FileUtils.getPathFromUri(treeUri);
                // Save mode stores the path as local_save_sd_card, broadcasts it, and takes
                // persistable read/write permission on the full URI. It also takes permission on
                // the shortened URI with the flags the result granted; a failure on the shortened
                // URI is only logged.
                if (ConvertFragment.taskIndex == ConvertFragment.saveMode) {
                    Preferences.getInstance().put("local_save_sd_card", FileUtils.getPathFromUri(treeUri) + "/");
                    sendBroadcast(new Intent("SavePath").putExtra("path", path + "/"));
                    if (treeUri != null) {
                        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // Masking with the result's flags requests only the read and write grants the
                    // picker actually returned.
                    final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    if (treeUriCopy != null) {
                        try {
                            getContentResolver().takePersistableUriPermission(treeUriCopy, takeFlags);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Outside save mode, nothing happens unless parseTreeUri returned non-null.
                    // That also guarantees treeUri is non-null for the toString and permission
                    // calls below.
                    if (treeUriCopy != null) {
                        // the storage root itself falls back to its Download folder
                        if (path != null && path.equals("/")) {
                            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            // Avoids a doubled slash: a root of /sdcard becomes /sdcard/Download,
                            // and a root already ending in / just gets Download appended.
                            if (rootPath.substring(rootPath.length() - 1).equals("/"))
                                path = rootPath + "Download";
                            else
                                path = rootPath + "/Download";
                        }
                        // Persists the full URI, the folder path with a trailing slash and the
                        // shortened URI. copy_utils was already written by parseTreeUri and is
                        // written again here with the same value.
                        Preferences.getInstance().put("treeUri", treeUri.toString());
                        Preferences.getInstance().put("local_save_file", path + "/");
                        Preferences.getInstance().put("copy_utils", treeUriCopy.toString());
                        sendBroadcast(new Intent("SavePath").putExtra("path", path + "/"));
                        // This full-URI permission call is not wrapped in try, so a failure here
                        // propagates; only the shortened-URI call below is guarded.
                        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            getContentResolver().takePersistableUriPermission(treeUriCopy, takeFlags);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy to pair with the registration in
        // setupInterstitialAndReceiver. An open progress dialog goes with its window; a new
        // instance shows it again while the service runs.
        unregisterReceiver(actionReceiver);
        dismissProgressDialog();
        super.onDestroy();
    }

}
