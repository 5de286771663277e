package syrivel.project.com.audioconvert.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import syrivel.project.com.audioconvert.model.AudioEnity;
import syrivel.project.com.audioconvert.model.VideoEnity;
import syrivel.project.com.audioconvert.view.fragment.AudioListFragment;
import syrivel.project.com.audioconvert.view.fragment.BaseFragment;
import syrivel.project.com.audioconvert.view.fragment.VideoListFragment;

import java.util.List;

/**
 * Supplies two pager tabs, Video at position 0 and Audio at position 1, with titles taken from the
 * same array that sets the page count. Both fragments are created once in the constructor, and
 * getItem hands back those same instances whenever the pager asks, rather than building new ones.
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAB_VIDEO = "Video";
    private static final String TAB_AUDIO = "Audio";

    private static final int INDEX_VIDEO = 0;
    private static final int INDEX_AUDIO = 1;

    private String[] titles;

    private List<AudioEnity> audioList;
    private List<VideoEnity> videoList;

    private AudioListFragment audioFragment;
    private VideoListFragment videoFragment;

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        // The order must match INDEX_VIDEO and INDEX_AUDIO, because getPageTitle indexes this
        // array by page position.
        titles = new String[]{TAB_VIDEO, TAB_AUDIO};

        audioFragment = new AudioListFragment();
        videoFragment = new VideoListFragment();
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        Log.d("jdoe","xxxxxxxxxxxxxx"+position);
        switch (position) {
            case INDEX_VIDEO:
                fragment = videoFragment;
                break;
            case INDEX_AUDIO:
                fragment = audioFragment;
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}
