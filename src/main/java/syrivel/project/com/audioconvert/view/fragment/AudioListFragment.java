/*
 * Shows the device's audio files from MediaUtils in a RecyclerView and opens a ConvertFragment for
 * the tapped item. BaseFragment calls initViews once the view exists, and initViews loads the
 * list, builds the adapter and registers a receiver for update_data. That receiver reloads the
 * list in place. The paused flag, kept by onPause and onResume, limits the interstitial shown on
 * reload to times when the fragment is in the foreground.
 */
package syrivel.project.com.audioconvert.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioEnity;
import syrivel.project.com.audioconvert.utils.MediaUtils;
import syrivel.project.com.audioconvert.view.activity.MainActivity;
import syrivel.project.com.audioconvert.view.adapter.AudioAdapter;

import java.util.ArrayList;
import java.util.List;

public class AudioListFragment extends BaseFragment implements AudioAdapter.OnAudioItemListener {

    private RecyclerView recyclerView;
    private AudioAdapter audioAdapter;
    private List<AudioEnity> audioList;
    private LinearLayoutManager layoutManager;
    private static final int AUDIO_TYPE = 1;
    /**
     * True between onPause and onResume; only the receiver reads it.
     */
    private boolean paused = false;

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "update_data":
                   // The list is refreshed even while paused; only the ad depends on the paused
                   // state.
                   reloadAudioList();
                    if (!paused) {
                        ((MainActivity) getActivity()).showInterstitialAd(false);
                    }
                    break;
            }
        }
    };

    /**
     * Refills the same list object that was given to the adapter in initViews, then notifies the
     * adapter. It must not run before initViews, when audioList and audioAdapter are still null.
     */
    private void reloadAudioList(){
        audioList.clear();
        audioList.addAll(MediaUtils.getAudioList(getContext()));
        audioAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio, container, false);
    }

    @Override
    public void initViews() {
        audioList = new ArrayList<>();
        audioList.addAll(MediaUtils.getAudioList(getContext()));
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView = findView(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        audioAdapter = new AudioAdapter(getActivity().getApplicationContext(), audioList, this, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(audioAdapter);
        // Registered on the attached context each time the view is made. onDestroyView unregisters
        // it, and a failure there is only logged.
        getContext().registerReceiver(updateReceiver, new IntentFilter("update_data"));
    }

    /**
     * Sets the item's folder from its display name via MediaUtils.formatValue. It then replaces
     * lnMain's content with a ConvertFragment that receives type 1 under the key audio and the
     * item under audio_enity. The back stack entry lets back return to this list.
     */
    @Override
    public void onAudioItemClick(int position) {
        ((MainActivity) getActivity()).showInterstitialAd(false);
        AudioEnity audioEnity = audioList.get(position);
        audioEnity.setFolder(String.valueOf(MediaUtils.formatValue(audioEnity.getDisplayName())));
        ConvertFragment fragment = new ConvertFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("audio", AUDIO_TYPE);
        bundle.putParcelable("audio_enity",audioEnity);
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
    public void onItemLongClick(int position) {


    }

    @Override
    public void onMoreClick(int position) {

    }

    @Override
    public void onDestroyView() {
        try {
            getContext().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }
}
