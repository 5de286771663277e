/*
 * Binds VideoEnity entries into one of two row layouts chosen by viewMode: 1 uses item_video and 2
 * uses item_video_small. Each bind loads a center-cropped thumbnail from the video file with
 * Glide, falling back to the ic_music_note drawable on error. It then fills that mode's text views
 * with the title, the file size read from disk, the resolution and the duration. Taps go to the
 * caller's OnVideoItemListener as adapter positions, and updateList swaps in a copy of a new list
 * and rebinds.
 */
package syrivel.project.com.audioconvert.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

import syrivel.project.com.audioconvert.model.VideoEnity;
import syrivel.project.com.audioconvert.utils.MediaUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
    private OnVideoItemListener listener;
    private Context context;
    private VideoEnity currentVideo;
    private SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss", Locale.US);
    private List<VideoEnity> videos;
    /**
     * Set only by the constructor, so every row of one adapter uses the same layout and the same
     * bind branch.
     */
    private int viewMode;

    public VideoAdapter(Context context, List<VideoEnity> videos, OnVideoItemListener listener, int viewMode) {
        this.context = context;
        this.videos = videos;
        this.listener = listener;
        this.viewMode = viewMode;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = null;
        if (viewMode == 1) {
            v = inflater.inflate(R.layout.item_video, parent, false);
            // Gives each large row at least half the parent's measured width; for example, a 1080
            // px wide list gives rows of at least 540 px. Before the parent has been measured this
            // is 0 and sets no minimum.
            int width = parent.getMeasuredWidth() / 2;
            v.setMinimumWidth(width);
        } else if (viewMode == 2) {
            v = inflater.inflate(R.layout.item_video_small, parent, false);
        }

        return new VideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        // A shared field overwritten on each bind, so it holds the last bound entry.
        currentVideo = videos.get(position);
        holder.titleView.setText(currentVideo.getTitle());

        RequestOptions options = new RequestOptions();
        options.centerCrop();
        options.error(R.drawable.ic_music_note);
        // The path becomes a file Uri for Glide, and the error drawable shows if the file cannot
        // be loaded.
        Glide.with(context).load(Uri.fromFile(new File(currentVideo.getPath()))).apply(options).into(holder.thumbnailView);
        if (viewMode == 1) {
            holder.resolutionView.setText(currentVideo.getResolution());
            // In this layout durationView carries the file size and timeView the duration.
            // File.length() returns 0 for a file that does not exist, so formatSize then receives
            // 0.
            holder.durationView.setText(MediaUtils.formatSize(new File(currentVideo.getPath()).length()));
            // getDuration is text parsed as a long, so non-numeric text throws
            // NumberFormatException during the bind.
            holder.timeView.setText(MediaUtils.formatDuration(Long.parseLong(currentVideo.getDuration())));
        } else {
            String resolution = currentVideo.getResolution();
            // A null resolution becomes empty text, so the line then shows only the size followed
            // by four spaces.
            resolution = resolution == null ? "" : resolution;
            holder.artistView.setText(MediaUtils.formatSize(new File(currentVideo.getPath()).length()) + "    " + resolution);
            holder.durationView.setText(MediaUtils.formatDuration(Long.parseLong(currentVideo.getDuration())));
        }
    }

    public void updateList(List<VideoEnity> videos) {
        // Copying into a fresh ArrayList detaches the adapter from the caller's list;
        // notifyDataSetChanged then rebinds all visible rows.
        this.videos = new ArrayList<>();
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView durationView;
        private ImageView thumbnailView;
        private TextView artistView;
        private TextView resolutionView;
        private TextView timeView;

        public VideoViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.name_song);
            durationView = v.findViewById(R.id.duration);
            thumbnailView = v.findViewById(R.id.thumpnail_video);
            artistView = v.findViewById(R.id.name_artist);
            resolutionView = v.findViewById(R.id.tv_resolution);
            timeView = v.findViewById(R.id.tv_time);
            // Passes the holder's current adapter position, not the position it was bound at.
            v.setOnClickListener(view -> listener.onItemClick(getAdapterPosition()));
        }
    }

    public interface OnVideoItemListener {
        void onItemClick(int position);

        void onItemMenuClick(int position);
    }
}
