/*
 * Lets the user pick a whole-number sub-range with two draggable thumbs. The value setters clamp
 * each thumb so that absoluteMin ≤ selectedMin ≤ selectedMax ≤ absoluteMax. valueToX and xToValue
 * convert between values and pixels along a line inset by one thumb radius at each end, and both
 * onDraw and onTouchEvent rely on them. Touch handling depends on event order: ACTION_DOWN chooses
 * which thumb draggingMin refers to, and each later ACTION_MOVE moves only that thumb and then
 * notifies the listener.
 */
package syrivel.project.com.audioconvert.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs that select a range of whole numbers between an absolute
 * minimum and maximum. Dragging moves the thumb nearest to where the touch went down.
 */
public class RangeSeekBar extends View {

    /** Told each time the user moves a thumb. */
    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, Integer minValue, Integer maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int absoluteMin = 0;
    private int absoluteMax = 100;
    private int selectedMin = 0;
    private int selectedMax = 100;
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // The radius is 10 dp converted to pixels, so a density of 2 gives 20 px. It insets the
        // line on both ends so that a thumb at either extreme is drawn fully inside the padding.
        thumbRadius = 10 * density;
        paint.setStrokeWidth(4 * density);
        setMinimumHeight((int) (32 * density));
    }

    /** Sets the absolute range and selects all of it. */
    public void setRangeValues(int min, int max) {
        absoluteMin = min;
        absoluteMax = max;
        selectedMin = min;
        selectedMax = max;
        invalidate();
    }

    public void setSelectedMinValue(int value) {
        // The min thumb cannot pass the max thumb or drop below absoluteMin. With a range of
        // 0..100 and selectedMax 60, a value of 80 gives min(80, 60) = 60 and then max(0, 60) =
        // 60, so the min thumb stops on the max thumb.
        selectedMin = Math.max(absoluteMin, Math.min(value, selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        // This mirrors setSelectedMinValue: the max thumb cannot fall below selectedMin or rise
        // above absoluteMax.
        selectedMax = Math.min(absoluteMax, Math.max(value, selectedMin));
        invalidate();
    }

    public Integer getSelectedMinValue() {
        return selectedMin;
    }

    public Integer getSelectedMaxValue() {
        return selectedMax;
    }

    public Integer getAbsoluteMaxValue() {
        return absoluteMax;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec. Height is at least the 32 dp minimum set in the
        // constructor, unless the spec limits it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** x of the left end of the line, where absoluteMin is drawn. */
    private float startX() {
        return getPaddingLeft() + thumbRadius;
    }

    private float lineWidth() {
        // The floor of 1 keeps the divisor in xToValue positive when the view is narrower than two
        // thumbs, for example at width 0 before layout.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float valueToX(int value) {
        int span = absoluteMax - absoluteMin;
        // A zero-width range would divide by zero, so fraction is 0 and both thumbs are drawn at
        // startX.
        float fraction = span == 0 ? 0 : (value - absoluteMin) / (float) span;
        return startX() + fraction * lineWidth();
    }

    private int xToValue(float x) {
        float fraction = Math.max(0, Math.min(1, (x - startX()) / lineWidth()));
        // With startX 20, lineWidth 200 and a range of 0..100, x = 120 gives a fraction of 0.5 and
        // the value 50. A touch beyond either end is clamped to a fraction of 0 or 1.
        return absoluteMin + Math.round(fraction * (absoluteMax - absoluteMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(startX(), y, startX() + lineWidth(), y, paint);
        paint.setColor(Color.rgb(33, 150, 243));
        canvas.drawLine(minX, y, maxX, y, paint);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On a tie (thumbs on top of each other) the side of the touch decides.
                float toMin = Math.abs(x - valueToX(selectedMin));
                float toMax = Math.abs(x - valueToX(selectedMax));
                draggingMin = toMin < toMax || (toMin == toMax && x < valueToX(selectedMin));
                // This keeps a scrolling parent from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                int value = xToValue(x);
                if (draggingMin) {
                    setSelectedMinValue(value);
                } else {
                    setSelectedMaxValue(value);
                }
                if (listener != null) {
                    // The listener is called on every move, even when the rounded value has not
                    // changed.
                    listener.onRangeSeekBarValuesChanged(this, selectedMin, selectedMax);
                }
                return true;
            default:
                // ACTION_UP and every other action go to View's default handling.
                return super.onTouchEvent(event);
        }
    }
}
