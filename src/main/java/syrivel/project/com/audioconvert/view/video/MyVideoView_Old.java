package syrivel.project.com.audioconvert.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * A VideoView that reports start, pause and playback progress to a MediaListener, and keeps a
 * dependent overlay view the same size as itself.
 */
public class MyVideoView_Old extends VideoView {
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Told when playback starts or pauses, and of the position while it plays. */
    public interface MediaListener {
        void onVideoStart();

        void onVideoPause();

        void onVideoProgress(long position);
    }

    private MediaListener mediaListener;
    private boolean handleListener = true;
    private View dependentView;

    /** Reports the position every PROGRESS_INTERVAL_MS until pause() removes it. */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mediaListener != null && isPlaying()) {
                mediaListener.onVideoProgress(getCurrentPosition());
            }
            postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public MyVideoView_Old(Context context) {
        super(context);
    }

    public MyVideoView_Old(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    /** Whether start() and pause() are reported to the MediaListener. */
    public void setHandleListener(boolean handleListener) {
        this.handleListener = handleListener;
    }

    /** The view that is resized along with this one (the overlay above the video). */
    public void setDependentView(View dependentView) {
        this.dependentView = dependentView;
    }

    @Override
    public void start() {
        super.start();
        removeCallbacks(progressTask);
        post(progressTask);
        if (handleListener && mediaListener != null) {
            mediaListener.onVideoStart();
        }
    }

    @Override
    public void pause() {
        super.pause();
        removeCallbacks(progressTask);
        if (handleListener && mediaListener != null) {
            mediaListener.onVideoPause();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (dependentView != null) {
            ViewGroup.LayoutParams params = dependentView.getLayoutParams();
            params.width = w;
            params.height = h;
            // Posted, because this runs inside the layout pass.
            dependentView.post(() -> dependentView.setLayoutParams(params));
        }
    }
}
