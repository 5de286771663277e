package syrivel.project.com.audioconvert;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import syrivel.project.com.audioconvert.utils.Preferences;
import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.adapter.MainPagerAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in the host on media made with ffmpeg (tone.wav, 5 s with tags, and clip.mp4,
 * 4 s 160x120 with AAC sound) and drives it as a user would. Conversions are saved in the
 * AudioConvert folder of the external storage (out).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static File media;
    MainActivity activity;
    File out;

    @BeforeClass
    public static void makeMedia() throws Exception {
        if (media != null) {
            return;
        }
        media = Files.createTempDirectory("media").toFile();
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=5", "-metadata", "title=Sine Song",
                "-metadata", "artist=Tone Artist", new File(media, "tone.wav").getPath());
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=4", "-f", "lavfi", "-i",
                "sine=frequency=660:duration=4", "-c:v", "mpeg4", "-c:a", "aac", "-shortest",
                new File(media, "clip.mp4").getPath());
    }

    static void ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "ffmpeg";
        command[1] = "-v";
        command[2] = "error";
        System.arraycopy(args, 0, command, 3, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Before
    public void startApp() throws Exception {
        Host.install();
        Host.addMedia(media);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        out = new File(Environment.getExternalStorageDirectory(), "AudioConvert");
        out.mkdirs();
        Preferences.getInstance().put("local_save_file", out.getPath() + "/");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    void click(int id) {
        click(top().getView().findViewById(id));
    }

    void clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * The fragment shown over the main screen, or null at the root.
     */
    Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.lnMain);
    }

    RecyclerView list(int tab) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        idle();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        return ((MainPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.recycle_view);
    }

    void clickRow(RecyclerView list, int row) {
        click(list.findViewHolderForAdapterPosition(row).itemView);
    }

    /**
     * The row of the list that shows this text.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartApp.texts(list.getChildAt(i), new java.util.ArrayList<>()).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    void back() {
        activity.onBackPressed();
        idle();
    }

    /**
     * Opens the convert screen for the audio (tab 1) or video (tab 0) at the row.
     */
    void open(int tab, int row) {
        clickRow(list(tab), row);
    }

    /**
     * Taps the item with this title in the popup menu that is showing.
     */
    static void clickPopupItem(String title) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView menu = find(root, ListView.class);
            if (menu == null || !root.isShown()) {
                continue;
            }
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                Object item = menu.getAdapter().getItem(i);
                if (item instanceof MenuItem && title.equals(((MenuItem) item).getTitle().toString())) {
                    menu.performItemClick(null, i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types into a field of the latest dialog and taps one of its buttons.
     */
    static void fill(int field, String text, int button) {
        ((EditText) dialog().findViewById(field)).setText(text);
        dialog().findViewById(button).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Drags on a bar (a RangeSeekBar or VideoTimelineView) from one fraction of its width to another.
     */
    static void drag(View bar, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to * bar.getWidth(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to * bar.getWidth(), y, 0));
        idle();
    }

    /**
     * Taps Convert and lets the system run the service the app starts, to its end.
     */
    void convert() throws Exception {
        click(R.id.convert);
        Host.runStartedService();
    }
}
