/*
 * Shows a searchable list of either device videos or device audio files, and opens a conversion
 * screen for the tapped item. The "enity" argument fixes the media kind when the view is created:
 * 0 means video and any other value means audio, and every later branch checks that one field.
 * initViews loads the full list once, attaches the matching adapter and wires the toolbar
 * SearchView, whose listener rebuilds a filtered copy on each query. Click callbacks map an
 * adapter position back to an entity and push a ConvertFragment onto the back stack.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioEnity;
import syrivel.project.com.audioconvert.model.VideoEnity;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.view.adapter.AudioAdapter;
import syrivel.project.com.audioconvert.view.adapter.VideoAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements AudioAdapter.OnAudioItemListener, VideoAdapter.OnVideoItemListener {
    /**
     * These values are written under the "audio" key of the ConvertFragment bundle so it can tell
     * which entity key to read; ITEM_TYPE_VIDEO is also handed to VideoAdapter.
     */
    private static final int ITEM_TYPE_AUDIO = 1;
    private static final int ITEM_TYPE_VIDEO =2;
    private Toolbar toolbar;
    private RecyclerView recyclerView;

    private AudioAdapter audioAdapter;
    private VideoAdapter videoAdapter;
    private SearchView searchView;
    private List<AudioEnity> audioList = new ArrayList<>();
    /**
     * The filtered lists start empty and are replaced, not mutated, by each query; the item
     * getters treat an empty filtered list as no filter and index the full list instead.
     */
    private List<AudioEnity> filteredAudioList = new ArrayList<>();
    private List<VideoEnity> videoList = new ArrayList<>();
    private List<VideoEnity> filteredVideoList = new ArrayList<>();
    private int mediaType = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is read before inflating so initViews can pick the adapter; getInt is called on the
        // returned Bundle directly, so the caller must supply arguments.
        mediaType = getArguments().getInt("enity", 0);
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void initViews() {
        recyclerView = findView(R.id.rv_audio);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Initialize toolbar
        toolbar = findView(R.id.toolbar);
        toolbar.setTitle(getString(R.string.search));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.inflateMenu(R.menu.menu_search);
        toolbar.setNavigationOnClickListener(view -> getFragmentManager().popBackStack());

        // Only the adapter matching mediaType is ever created, so the query listener must branch
        // on the same value or it would touch a null adapter.
        if (mediaType == 0) {
            videoList.clear();
            videoList.addAll(MediaUtils.getVideoList(getContext()));
            videoAdapter = new VideoAdapter(getContext(), videoList, this, ITEM_TYPE_VIDEO);
            recyclerView.setAdapter(videoAdapter);
        } else {
            audioList.clear();
            audioList.addAll(MediaUtils.getAudioList(getContext()));
            audioAdapter = new AudioAdapter(getContext(), audioList, this, false);
            recyclerView.setAdapter(audioAdapter);
        }
        // Initialize SearchView
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.itemSearch).getActionView();
        // Expanding at once shows an open search field instead of a collapsed icon, and the
        // maximum width lets it fill the toolbar.
        searchView.onActionViewExpanded();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getString(R.string.search_text));

        // Set SearchView text color
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setHintTextColor(getResources().getColor(R.color.text_hint));

        // Handle search functionality
        setupSearchListener();
    }

    private void setupSearchListener() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and every text change run the same filter, so both give the same list for
                // the same text; returning true tells SearchView the event was handled here.
                if (mediaType == 0) {
                    filteredVideoList = MediaUtils.filterVideos(videoList, query);
                    videoAdapter.updateList(filteredVideoList);
                } else {
                    filteredAudioList = MediaUtils.filterAudios(audioList, query);
                    audioAdapter.updateLists(filteredAudioList, null);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (mediaType == 0) {
                    filteredVideoList = MediaUtils.filterVideos(videoList, newText);
                    videoAdapter.updateList(filteredVideoList);
                } else {
                    filteredAudioList = MediaUtils.filterAudios(audioList, newText);
                    audioAdapter.updateLists(filteredAudioList, null);
                }
                return true;
            }
        });
    }

    private AudioEnity getAudioItem(int position) {
        // Positions come from whatever list the adapter last showed. For example, with 3 matches
        // out of 20, position 2 is read from the filtered list; before any query the filtered list
        // is empty, so audioList is used.
        return (filteredAudioList == null || filteredAudioList.size() == 0) ? audioList.get(position) : filteredAudioList.get(position);
    }

    private VideoEnity getVideoItem(int position) {
        return (filteredVideoList == null || filteredVideoList.size() == 0) ? videoList.get(position) : filteredVideoList.get(position);
    }


    @Override
    public void onAudioItemClick(int position) {
        ConvertFragment convertFragment = new ConvertFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("audio", ITEM_TYPE_AUDIO);
        // The receiving fragment gets the type under "audio" and the entity under "audio_enity";
        // the entity must be Parcelable to travel in the arguments Bundle.
        bundle.putParcelable("audio_enity", getAudioItem(position));
        convertFragment.setArguments(bundle);
        // replace swaps the content of lnMain, and addToBackStack lets back navigation return to
        // this search screen; both audio and video reuse AudioListFragment's class name as the
        // tag.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left,
                        R.anim.animation_left_to_right, R.anim.animation_right_to_left)
                .replace(R.id.lnMain, convertFragment, AudioListFragment.class.getName())
                .addToBackStack(null)
                .commit();
        // Hidden after the commit so the keyboard opened by the expanded SearchView does not stay
        // over the conversion screen.
        MediaUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onItemLongClick(int position) {

    }

    @Override
    public void onMoreClick(int position) {

    }

    @Override
    public void onItemClick(int position) {
        ConvertFragment convertFragment = new ConvertFragment();
        Bundle bundle = new Bundle();
        // Same key as the audio path, but holding ITEM_TYPE_VIDEO, with the entity stored under
        // "video_enity".
        bundle.putInt("audio", ITEM_TYPE_VIDEO);
        bundle.putParcelable("video_enity", getVideoItem(position));
        convertFragment.setArguments(bundle);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left,
                        R.anim.animation_left_to_right, R.anim.animation_right_to_left)
                .replace(R.id.lnMain, convertFragment, AudioListFragment.class.getName())
                .addToBackStack(null)
                .commit();
        MediaUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onItemMenuClick(int position) {
    }
    @Override
    public void onDetach() {
        // Leaving by any route, including the toolbar back icon, passes through here, so the
        // keyboard is closed once the search screen goes away.
        MediaUtils.hideKeyboard(getActivity());
        super.onDetach();
    }

}
