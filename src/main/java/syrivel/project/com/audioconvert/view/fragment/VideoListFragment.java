/*
 * Lists video files from MediaUtils in a RecyclerView and opens a ConvertFragment for the tapped
 * one, mirroring the audio list. BaseFragment triggers initViews after the view is created. Unlike
 * the audio list, this fragment registers no receiver, so the list is loaded only at view
 * creation.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.VideoEnity;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.adapter.VideoAdapter;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends BaseFragment implements VideoAdapter.OnVideoItemListener {


    private RecyclerView recyclerView;
    private VideoAdapter videoAdapter;
    private List<VideoEnity> videoList;
    private static final int VIDEO_TYPE = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void initViews() {
        videoList = new ArrayList<>();
        videoList.addAll(MediaUtils.getVideoList(getContext()));
        recyclerView = findView(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                new LinearLayoutManager(getContext()).getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        videoAdapter = new VideoAdapter(getActivity().getApplicationContext(),videoList,this,1);
        recyclerView.setAdapter(videoAdapter);
    }

    @Override
    public void onItemClick(int position) {
        ((MainActivity) getContext()).showInterstitialAd(false);
        VideoEnity videoEnity = videoList.get(position);
        videoEnity.setFolder(String.valueOf(MediaUtils.formatValue(videoEnity.getDisplayName())));
        ConvertFragment fragment = new ConvertFragment();
        Bundle bundle = new Bundle();
        // The type goes under the same key audio that the audio list uses, here with value 2, and
        // the item goes under video_enity. The transaction tag reuses AudioListFragment's class
        // name.
        bundle.putInt("audio", VIDEO_TYPE);
        bundle.putParcelable("video_enity",videoEnity);
        fragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left,
                        R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left).
                replace(R.id.lnMain, fragment,
                        AudioListFragment.class.getName()).addToBackStack(null).commit();
    }

    @Override
    public void onItemMenuClick(int position) {

    }
}
