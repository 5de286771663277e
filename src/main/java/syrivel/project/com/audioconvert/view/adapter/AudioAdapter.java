/*
 * Binds one of two lists into rows of the item_audio layout: media entries (AudioEnity) when
 * savedMode is false, or saved recordings (AudioSave) when it is true. savedMode is set only at
 * construction, so one adapter stays in one mode, and getItemCount, onBindViewHolder and the row
 * click handler all read the same list. The first constructor leaves savedMode true and fills only
 * the saved list; the second fills only the media list. Row taps and the more button report
 * adapter positions to the caller's OnAudioItemListener.
 */
package syrivel.project.com.audioconvert.view.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioEnity;
import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.utils.MediaUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder> {
    private List<AudioEnity> audioList;
    private List<AudioSave> savedAudios;
    private SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss", Locale.US);
    private OnAudioItemListener listener;
    /**
     * Defaults to true, so the three-argument constructor always gives a saved-mode adapter.
     */
    private boolean savedMode = true;
    private Context context;
    /**
     * Overwritten on every media-mode bind, so it holds the most recently bound entry, not
     * necessarily the row that was tapped; the click handler falls back to it.
     */
    private AudioEnity currentAudio;

    public AudioAdapter(Context context, List<AudioSave> savedAudios, OnAudioItemListener listener) {
        this.context = context;
        this.savedAudios = savedAudios;
        this.listener = listener;
    }

    public AudioAdapter(Context context, List<AudioEnity> audioList, OnAudioItemListener listener, boolean savedMode) {
        this.context = context;
        this.audioList = audioList;
        this.listener = listener;
        this.savedMode = savedMode;
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_audio, parent, false);
        return new AudioViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AudioViewHolder holder, int position) {
        // Media mode maps the entry's getters onto the row as they stand: getArtist into the title
        // view, getAlbum into the artist view and getDateAdded as the cover source passed to
        // Glide.
        if (!savedMode) {
            currentAudio = audioList.get(position);
            if(currentAudio.getFolder()!=null) {
                // The folder field holds a number here and is read as milliseconds; text that is
                // not a number throws NumberFormatException. The minutes run past 59, e.g.
                // 3,725,000 ms shows as 62:05.
                int duration = Integer.parseInt(currentAudio.getFolder());
                holder.durationView.setText(MediaUtils.formatDuration(duration));
            }else{
                holder.durationView.setText("00:00");
            }
            holder.titleView.setText(currentAudio.getArtist());
            holder.artistView.setText(currentAudio.getAlbum());
            // With the more button hidden here, onMoreClick cannot come from media-mode rows.
            holder.moreButton.setVisibility(View.GONE);

            // Show the cover when it loads, otherwise fall back to the default icon
            Glide.with(context).load(audioList.get(position).getDateAdded()).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    holder.coverView.setVisibility(View.GONE);
                    holder.defaultIcon.setVisibility(View.VISIBLE);
                    // Returning false in both callbacks lets Glide go on with its usual handling
                    // of the target; the callbacks only swap which of the two image views is
                    // visible.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    holder.defaultIcon.setVisibility(View.GONE);
                    holder.coverView.setVisibility(View.VISIBLE);
                    return false;
                }
            }).into(holder.coverView);
        } else {
            AudioSave audioSave = savedAudios.get(position);
            holder.titleView.setText(audioSave.getTitle());
            // In saved mode the artist view carries the formatted duration, and the separate
            // duration view is hidden instead.
            holder.artistView.setText(MediaUtils.formatDuration(audioSave.getDuration()));
            // These views are hidden and never shown again, which holds because an adapter never
            // switches mode, so recycled holders need no reset.
            holder.coverView.setVisibility(View.GONE);
            holder.coverView.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.durationView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces only one list: the media list when audios is non-null, otherwise the saved list.
     * The new items are copied into a fresh ArrayList, so later edits to the caller's list do not
     * reach the adapter until the next call. notifyDataSetChanged then rebinds every visible row.
     */
    public void updateLists(List<AudioEnity> audios, List<AudioSave> savedAudios) {
        if(audios!=null) {
            this.audioList = new ArrayList<>();
            this.audioList.addAll(audios);
        }else {
            this.savedAudios = new ArrayList<>();
            this.savedAudios.addAll(savedAudios);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reads only the list that matches savedMode; the other one may still be null.
        return !savedMode ? audioList.size() : savedAudios.size();
    }

    public class AudioViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, artistView, durationView;
        private ImageView coverView, moreButton;

        private ImageView defaultIcon;

        public AudioViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.name_song);
            artistView = v.findViewById(R.id.name_artist);
            durationView = v.findViewById(R.id.duration);
            coverView = v.findViewById(R.id.image_audio);
            moreButton = v.findViewById(R.id.iv_more);
            defaultIcon = v.findViewById(R.id.iv_default);
            v.setOnClickListener(view -> {
                // getAdapterPosition is -1 (NO_POSITION) while the holder is being rebound or
                // removed, and such a tap is dropped.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                if (!savedMode) {
                    int position = getAdapterPosition();
                    // Uses the last bound entry when the position lies outside the current media
                    // list, for example after updateLists shrank it.
                    AudioEnity clicked = position >= 0 && position < audioList.size() ? audioList.get(position) : currentAudio;
                    // An entry whose folder value is null gets the file_fail toast instead of a
                    // listener call.
                    if (clicked.getFolder() != null) {
                        listener.onAudioItemClick(position);
                    } else {
                        Toast.makeText(context, context.getString(R.string.file_fail), Toast.LENGTH_SHORT).show();
                    }
                } else listener.onAudioItemClick(getAdapterPosition());
            });
            v.setOnLongClickListener(view -> {
                // Returning false leaves the long press unconsumed.
                return false;
            });
            moreButton.setOnClickListener(view -> listener.onMoreClick(getAdapterPosition()));
        }
    }

    public interface OnAudioItemListener {
        void onAudioItemClick(int position);

        void onItemLongClick(int position);

        void onMoreClick(int position);
    }
}
