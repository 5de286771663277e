package syrivel.project.com.audioconvert.view.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import syrivel.project.com.audioconvert.utils.MediaUtils;

/**
 * The trim timeline under the video: a bar with a left and a right handle whose positions are
 * fractions (0..1) of the video length. The part between them is highlighted.
 */
public class VideoTimelineView extends View {

    /** Told the position in ms of the handle being dragged, on each move. */
    public interface OnProgressChangeListener {
        void onProgressChanged(VideoTimelineView bar, long position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleWidth;
    private float leftProgress = 0f;
    private float rightProgress = 1f;
    private long videoLength = 0;
    private boolean draggingLeft;
    private OnProgressChangeListener listener;

    public VideoTimelineView(Context context) {
        this(context, null);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleWidth = 12 * density;
        setMinimumHeight((int) (40 * density));
    }

    /** Puts both handles back at the ends and forgets the video length. */
    public void reset() {
        leftProgress = 0f;
        rightProgress = 1f;
        videoLength = 0;
        invalidate();
    }

    /** Reads the length of the video at path. */
    public void setVideoPath(String path) {
        videoLength = MediaUtils.getDuration(path);
        invalidate();
    }

    /** The video length in ms. */
    public long getVideoLength() {
        return videoLength;
    }

    public float getLeftProgress() {
        return leftProgress;
    }

    public float getRightProgress() {
        return rightProgress;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** x of progress 0, the centre of the left handle at its leftmost. */
    private float startX() {
        return getPaddingLeft() + handleWidth / 2;
    }

    private float barWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - handleWidth);
    }

    private float progressToX(float progress) {
        return startX() + progress * barWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float leftX = progressToX(leftProgress);
        float rightX = progressToX(rightProgress);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(startX(), top, startX() + barWidth(), bottom, paint);
        paint.setColor(Color.argb(160, 33, 150, 243));
        canvas.drawRect(leftX, top, rightX, bottom, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(leftX - handleWidth / 2, top, leftX + handleWidth / 2, bottom, paint);
        canvas.drawRect(rightX - handleWidth / 2, top, rightX + handleWidth / 2, bottom, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On a tie (handles on top of each other) the side of the touch decides.
                float toLeft = Math.abs(x - progressToX(leftProgress));
                float toRight = Math.abs(x - progressToX(rightProgress));
                draggingLeft = toLeft < toRight || (toLeft == toRight && x < progressToX(leftProgress));
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float progress = Math.max(0f, Math.min(1f, (x - startX()) / barWidth()));
                if (draggingLeft) {
                    leftProgress = Math.min(progress, rightProgress);
                    progress = leftProgress;
                } else {
                    rightProgress = Math.max(progress, leftProgress);
                    progress = rightProgress;
                }
                invalidate();
                if (listener != null) {
                    listener.onProgressChanged(this, (long) (progress * videoLength));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
