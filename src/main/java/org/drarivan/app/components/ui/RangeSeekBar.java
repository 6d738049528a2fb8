package org.drarivan.app.components.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

import java.math.BigDecimal;

import org.drarivan.app.components.UiHelper;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range. The range
 * value types can be one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 */
public class RangeSeekBar extends AppCompatImageView
{
    private enum Thumb
    {
        MIN, MAX
    };


    private enum NumericType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Only these seven boxed types are accepted. A null argument reaches the throw and fails
         * with NullPointerException.
         */
        public static NumericType forNumber(Number num) {
            if(num instanceof Long) {
                return LONG;
            } else if(num instanceof Double) {
                return DOUBLE;
            } else if(num instanceof Integer) {
                return INTEGER;
            } else if(num instanceof Float) {
                return FLOAT;
            } else if(num instanceof Short) {
                return SHORT;
            } else if(num instanceof Byte) {
                return BYTE;
            } else if(num instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + num.getClass().getName() + "' is not supported");
        }

        /**
         * Integral types truncate toward zero, for example 3.9 becomes 3 for INTEGER. BIG_DECIMAL
         * keeps the full binary expansion of the double.
         */
        public Number toNumber(double number) {
            switch (this) {
                case LONG:
                    return new Long((long) number);
                case DOUBLE:
                    return number;
                case INTEGER:
                    return new Integer((int) number);
                case FLOAT:
                    return new Float(number);
                case SHORT:
                    return new Short((short) number);
                case BYTE:
                    return new Byte((byte) number);
                case BIG_DECIMAL:
                    return new BigDecimal(number);
            }
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These defaults are replaced by setThumbSize in the constructor, so they hold only until it
     * runs.
     */
    private float thumbWidth = 32f;
    private float thumbHeight = 32f;
    private float trackHalfHeight = 0.25f * 32f /2;
    private float thumbPadding = 32f /2;

    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener listener;

    private int touchSlop;
    private boolean dragging;

    private final Number absoluteMinValue, absoluteMaxValue;
    private final NumericType numberType;
    private final double minValueDouble, maxValueDouble;
    /**
     * Static, so changing either color affects every RangeSeekBar on its next draw.
     */
    public static int selectedRangeColor = Color.argb(255, 51, 181, 229);
    public static int thumbColor = Color.argb(255, 51, 181, 229);
    private float lastTouchX;
    private int activePointerId = INVALID_POINTER_ID;

    private static final int INVALID_POINTER_ID = 255;


    /**
     * Padding and track height both follow the thumb height, not its width. For example, a height
     * of 96 px gives a padding of 48 px and a track of 14.4 px.
     */
    public void setThumbSize(float thumbWidth, float thumbHeight){
        this.thumbHeight = thumbHeight;
        this.thumbWidth = thumbWidth;
        this.thumbPadding = thumbHeight / 2;
        trackHalfHeight = thumbHeight * 0.3f / 2;
    }


    /**
     * Creates a new RangeSeekBar.
     * @param absoluteMinValue  The minimum value of the selectable range.
     * @param absoluteMaxValue  The maximum value of the selectable range.
     * @throws IllegalArgumentException Will be thrown if min value type is not one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
     */
    public RangeSeekBar(Number absoluteMinValue, Number absoluteMaxValue, Context context) throws IllegalArgumentException {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        minValueDouble = absoluteMinValue.doubleValue();
        maxValueDouble = absoluteMaxValue.doubleValue();
        // The type is taken from the minimum value only. Every returned value uses that type,
        // whatever the maximum's type is.
        numberType = NumericType.forNumber(absoluteMinValue);

        setThumbSize(UiHelper.dpToPx(context, 32f), UiHelper.dpToPx(context, 32f));

        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
    }

    /**
     * Sets the minimum value selected.
     * @param value the minimum value selected by this RangeSeekBar
     */
    public void setSelectedMinValue(Number value) {
        // setNormalizedMinValue clamps to the current max, so call order matters. Setting min to
        // 0.5 while max is 0.2 pins min at 0.2. Set max first when moving the range up.
        if (0 == (maxValueDouble - minValueDouble)) {
            // prevent division by zero, simply use 0.
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Sets the maximum value selected
     * @param value the maximum value selected by this RangeSeekBar
     */
    public void setSelectedMaxValue(Number value) {
        if (0 == (maxValueDouble - minValueDouble)) {
            // prevent division by zero, simply use 1.
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Get the value of the maximum absolute value of the seek bar.
     * @return the maximum absolute value of the seek bar.
     */
    public Number getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Get the minimum absolute value of the seek bar.
     *
     * @return the minimum absolute value of the seek bar.
     */
    public Number getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * Get the selected max value
     */
    public Number getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    /**
     * Get selected min value
     */
    public Number getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);


        // The track's drawn height equals trackHalfHeight, centred vertically, and it spans only
        // between the two paddings.
        final RectF rect = new RectF(thumbPadding, 0.5f * (getHeight() - trackHalfHeight), getWidth() - thumbPadding, 0.5f * (getHeight() + trackHalfHeight));
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setColor(Color.GRAY);
        trackPaint.setAntiAlias(true);
        canvas.drawRect(rect, trackPaint);

        // The same rect is reused, so the selected segment keeps the track's vertical extent.
        rect.left = normalizedToPixel(normalizedMin);
        rect.right = normalizedToPixel(normalizedMax);
        trackPaint.setColor(selectedRangeColor);
        thumbPaint.setColor(thumbColor);
        canvas.drawRect(rect, trackPaint);
        drawThumb(normalizedToPixel(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas);
        drawThumb(normalizedToPixel(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas);
    }

    /**
     * Width falls back to 200 px when unconstrained. Height is the thumb height, capped by the
     * parent's size.
     */
    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = 200;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) thumbHeight;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable parcel) {
        // Assumes the state is the Bundle from onSaveInstanceState. Restored values are not
        // re-clamped.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event){
        if (!isEnabled())
            return false;
        int pointerIndex;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The last pointer in the event becomes the active pointer. Later moves are read
                // from it by id.
                final int downPointerId = event.getPointerId(event.getPointerCount() -1);
                pointerIndex = event.findPointerIndex(downPointerId);
                lastTouchX = event.getX(pointerIndex);
                activePointerId = downPointerId;
                pressedThumb = getPressedThumb(lastTouchX);
                // A touch that misses both thumbs goes to the base view and starts no drag.
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                invalidate();
                startDrag();
                trackTouchEvent(event);
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are consumed even when no thumb is held.
                if (pressedThumb == null)
                    return true;
                if(dragging){
                    trackTouchEvent(event);
                }else {
                    pointerIndex = event.findPointerIndex(activePointerId);
                    final float lastX = event.getX(pointerIndex);
                    // Dragging starts only once the finger moves more than the system touch slop
                    // from the down position.
                    if(Math.abs(lastX - lastTouchX) > touchSlop){
                        setPressed(true);
                        invalidate();
                        startDrag();
                        trackTouchEvent(event);
                        disallowParentIntercept();
                    }
                }
                // Without notifyWhileDragging, the listener hears only about the final value on
                // ACTION_UP.
                if(!notifyWhileDragging || listener == null)
                    break;

                listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                break;
            // Cancel keeps the values reached so far and sends no notification.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDrag();
                    setPressed(false);
                }
                invalidate();
                break;
            // A new finger takes over as the active pointer.
            case MotionEvent.ACTION_POINTER_DOWN:
                final int index = event.getPointerCount() - 1;
                lastTouchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                invalidate();
                break;

            // Applies the final position. A tap on a thumb without a drag still moves it to the
            // tap point. With no thumb pressed, trackTouchEvent changes nothing, yet the listener
            // is still called.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    trackTouchEvent(event);
                    stopDrag();
                    setPressed(false);
                } else {
                    startDrag();
                    trackTouchEvent(event);
                    stopDrag();
                }
                pressedThumb = null;
                invalidate();
                if (listener != null) {
                    listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                break;
        }
        return true;
    }

    private final void onSecondaryPointerUp(final MotionEvent ev){
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        // Only the indices 0 and 1 are considered when choosing the replacement pointer.
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private void disallowParentIntercept(){
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    void startDrag(){
        dragging = true;
    }

    void stopDrag(){
        dragging = false;
    }

    private void initTouchSlop(){
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private Thumb getPressedThumb(final float touchX) {
        final boolean pressedMin = isThumbHit(touchX, normalizedMin);
        final boolean pressedMax = isThumbHit(touchX, normalizedMax);
        // When both thumbs are hit, a touch in the right half of the view takes MIN and one in the
        // left half takes MAX.
        if (pressedMin && pressedMax)
            return touchX / getWidth() > 0.5f ? Thumb.MIN : Thumb.MAX;
        if (pressedMin)
            return Thumb.MIN;
        return pressedMax ? Thumb.MAX : null;
    }

    private boolean isThumbHit(final float touchX, final double normalizedThumbValue) {
        // The hit area is the full thumb width. For a 96 px thumb that is 48 px on each side of
        // its centre.
        return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= thumbWidth/2;
    }

    private void trackTouchEvent(final MotionEvent ev) {
        final int index = ev.findPointerIndex(activePointerId);
        final float x = ev.getX(index);
        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(pixelToNormalized(x));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(pixelToNormalized(x));
        }
    }

    /**
     * Draws the thumb as a translucent oval at the specified x-coordinate.
     * @param screenCoord The x-coordinate in screen space where to draw the thumb.
     * @param pressed Is the thumb currently in "pressed" state? (not used for drawing)
     * @param canvas The canvas to draw upon.
     */
    private void drawThumb(final float screenCoord, final boolean pressed, final Canvas canvas) {
        final float top = 0.5f * (getHeight() - thumbHeight);
        thumbPaint.setAlpha(100);
        // The oval is half the thumb size, centred on screenCoord. For width 96 it spans
        // screenCoord - 24 to screenCoord + 24.
        canvas.drawOval(screenCoord - thumbWidth/2 + thumbWidth/4, top + thumbHeight/4, screenCoord - thumbWidth/2 + thumbWidth/2 + thumbWidth/4, top + thumbHeight/2 + thumbHeight/4, thumbPaint);
    }

    /**
     * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
     */
    private Number normalizedToValue(double normalized) {
        // For example, with min 0 and max 10 (Integer) and normalized 0.333, this gives 3.33,
        // truncated to 3.
        return numberType.toNumber( minValueDouble + normalized * (maxValueDouble - minValueDouble));
    }

    /**
     * Converts the given Number value to a normalized double.
     * @param value The Number value to normalize.
     * @return The normalized double.
     */
    private double valueToNormalized(Number value) {
        if (0 == (maxValueDouble - minValueDouble)) {
            // prevent division by zero, simply return 0.
            return 0d;
        }
        // For example, with min 10 and max 110, the value 35 gives 0.25. The result is not clamped
        // here. The setters clamp it.
        return (value.doubleValue() - minValueDouble) / (maxValueDouble - minValueDouble);
    }
    /**
     * Converts a normalized value into screen space.
     * @param normalizedCoord The normalized value to convert.
     * @return The converted value in screen space.
     */
    private float normalizedToPixel(double normalizedCoord) {
        // For example, with width 400 and padding 16, 0.5 maps to 16 + 0.5 * 368 = 200.
        return (float) (thumbPadding + normalizedCoord * (getWidth() - 2 * thumbPadding));
    }

    /**
     * Converts screen space x-coordinates into normalized values.
     * @param screenCoord The x-coordinate in screen space to convert.
     * @return The normalized value.
     */
    private double pixelToNormalized(float screenCoord) {
        float width = getWidth();
        // Also covers width 0 before layout. Every touch then maps to 0.
        if (width <= 2 * thumbPadding) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            // For example, with width 400 and padding 16, x = 208 gives 192 / 368 ≈ 0.52. Touches
            // outside the track clamp to 0 or 1.
            double result = (screenCoord - thumbPadding) / (width - 2 * thumbPadding);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1. The View will get invalidated when calling this method.
     * @param value The new normalized min value to set.
     */
    public void setNormalizedMinValue(double value) {
        // Keeps 0 <= min <= max. A value above the current max is pinned to max.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1. The View will get invalidated when calling this method.
     * @param value The new normalized max value to set.
     */
    public void setNormalizedMaxValue(double value) {
        // Keeps min <= max <= 1. A value below the current min is raised to min.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }
    /**
     * Registers given listener callback to notify about changed selected values.
     * @param listener The listener to notify about changed selected values.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }
    /**
     * If notifyWhileDragging gets set to true, then OnRangeSeekBarChangeListener will
     * be notified on every movement event, as opposed to a single notification event
     * when the user stops selecting the value.
     */
    public void setNotifyWhileDragging(boolean flag) {
        notifyWhileDragging = flag;
    }

    /**
     * Callback for changes of the selected range.
     */
    public static interface OnRangeSeekBarChangeListener {
        public void onRangeChanged(RangeSeekBar bar, Object minValue, Object maxValue);
    }
}
