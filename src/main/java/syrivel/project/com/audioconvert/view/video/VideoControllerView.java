package syrivel.project.com.audioconvert.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tool.mp3converter.video.mp3.converter.mediaconverter.R;

/**
 * The overlay above the video: a centred play/pause image, and a tap anywhere toggles playback.
 */
public class VideoControllerView extends FrameLayout {
    private final ImageView playPauseImage;
    private MyVideoView_Old videoView;

    public VideoControllerView(Context context) {
        this(context, null);
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playPauseImage = new ImageView(context);
        playPauseImage.setImageResource(R.drawable.ic_play_video);
        addView(playPauseImage, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
            updatePausedState();
        });
    }

    /** The video this overlay controls. The image also returns to "play" when the video ends. */
    public void setViewVideoView(MyVideoView_Old videoView) {
        this.videoView = videoView;
        videoView.setOnCompletionListener(mp -> updatePausedState());
    }

    /** Shows the pause image while the video plays, the play image otherwise. */
    public void updatePausedState() {
        playPauseImage.setImageResource(videoView.isPlaying()
                ? R.drawable.ic_pause_video : R.drawable.ic_play_video);
    }
}
