/*
 * Launches the app's main screen under Robolectric on the host and prints it as text. start
 * registers the files of the chosen folder through Host before it builds the activity, so the
 * media is in place before the activity is created. screen walks the tabs of the TabLayout, takes
 * the page at the same index from the pager's MainPagerAdapter and reads the rows of its
 * RecyclerView. texts gathers the strings of the visible TextViews in each row, depth first.
 */
package syrivel.project.com.audioconvert;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.adapter.MainPagerAdapter;

/**
 * The start command (see README): launches MainActivity in the host with the files of the folder
 * named by -Dmedia in the media store, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Host.install();
        // Without -Dmedia the working directory is used.
        Host.addMedia(new File(System.getProperty("media", ".")));
        // setup() takes the activity through create, start and resume, so its views and the
        // pager's fragments exist before screen reads them.
        System.out.print(screen(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /**
     * Each tab's title, then the texts of each row of its list.
     */
    static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.append("Tab ").append(tabs.getTabAt(i).getText()).append('\n');
            // Assumes the adapter's item i is the page behind tab i and that its fragment already
            // has a view; only rows the RecyclerView has laid out as children are read, not every
            // item of its adapter.
            RecyclerView list = ((MainPagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.recycle_view);
            for (int row = 0; row < list.getChildCount(); row++) {
                out.append("  ").append(String.join(" | ", texts(list.getChildAt(row), new ArrayList<>()))).append('\n');
            }
        }
        return out.toString();
    }

    static List<String> texts(View view, List<String> found) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        // Subclasses of TextView such as Button count as text too; a row with two texts prints as
        // "A | B".
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
