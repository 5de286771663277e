package syrivel.project.com.audioconvert.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.AudioSave;
import syrivel.project.com.audioconvert.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows saved recordings (AudioSave) as rows of the item_audio layout, each with its title and
 * formatted duration, and reports taps and more-button presses by adapter position to the caller's
 * OnSavedItemListener. The constructor keeps the caller's list itself, while updateList stores a
 * copy. After an update, changes to the caller's list no longer reach the rows.
 */
public class SavedAudioAdapter extends RecyclerView.Adapter<SavedAudioAdapter.SavedAudioViewHolder> {
    private List<AudioSave> savedAudios;
    private OnSavedItemListener listener;
    private Context context;

    public SavedAudioAdapter(Context context, List<AudioSave> savedAudios, OnSavedItemListener listener) {
        this.context = context;
        this.savedAudios = savedAudios;
        this.listener = listener;
    }

    @Override
    public SavedAudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_audio, parent, false);
        return new SavedAudioViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SavedAudioViewHolder holder, int position) {
        AudioSave audioSave = savedAudios.get(position);
        holder.titleView.setText(audioSave.getTitle());
        // The duration text goes in the artist view, and the separate duration view is hidden.
        holder.artistView.setText(MediaUtils.formatDuration(audioSave.getDuration()));
        holder.durationView.setVisibility(View.GONE);
    }

    public void updateList(List<AudioSave> savedAudios) {
        // The fresh ArrayList detaches the adapter from the caller's list; notifyDataSetChanged
        // then rebinds all visible rows.
        this.savedAudios = new ArrayList<>();
        this.savedAudios.addAll(savedAudios);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return savedAudios.size();
    }

    public class SavedAudioViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, artistView, durationView;
        private ImageView coverView, moreButton;

        public SavedAudioViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.name_song);
            artistView = v.findViewById(R.id.name_artist);
            durationView = v.findViewById(R.id.duration);
            coverView = v.findViewById(R.id.image_audio);
            moreButton = v.findViewById(R.id.iv_more);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the holder's current adapter position, which tracks inserts and
                    // removals made since the row was bound.
                    listener.onItemClick(getAdapterPosition());
                }
            });
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMoreClick(getAdapterPosition());
                }
            });
        }
    }

    public interface OnSavedItemListener {
        void onItemClick(int position);

        void onItemLongClick(int position);

        void onMoreClick(int position);
    }
}
