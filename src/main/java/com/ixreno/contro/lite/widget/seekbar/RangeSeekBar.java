/*
 * Maps a touch along the view's width, or its height when mVertical is set, to a value clamped to
 * min..max. It stores the value, redraws and notifies the listener. The vertical case inverts the
 * fraction so min sits at the bottom. Both ends of the track are inset by the thumb radius so the
 * thumb circle stays inside the view. A gesture calls start tracking on down, reports a value on
 * down, move and up/cancel, and calls stop tracking at the end.
 */
package com.ixreno.contro.lite.widget.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixreno.contro.gearphone.R;

/**
 * A seek bar with one thumb between rsb_min and rsb_max (attributes; 0 and 100 by default). The
 * thumb's value is reported as both the left and the right value. Dragging reports isFromUser
 * true, setProgress false.
 */
public class RangeSeekBar extends View {
    /**
     * Protected so the vertical subclass can set it in its constructor. Every position, touch and
     * draw computation branches on it.
     */
    protected boolean mVertical = false;
    private float mMin;
    private float mMax;
    private float mValue;
    private OnRangeChangedListener mListener;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mThumbRadius;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
        mMin = a.getFloat(R.styleable.RangeSeekBar_rsb_min, 0f);
        mMax = a.getFloat(R.styleable.RangeSeekBar_rsb_max, 100f);
        a.recycle();
        // The value starts at min. No listener is set yet, so no callback fires.
        mValue = mMin;
        float density = getResources().getDisplayMetrics().density;
        mThumbRadius = 8 * density;
        mTrackPaint.setColor(getResources().getColor(R.color.eq_track));
        mTrackPaint.setStrokeWidth(3 * density);
        mThumbPaint.setColor(getResources().getColor(R.color.eq_thumb));
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        mListener = listener;
    }

    public void setProgress(float value) {
        setValue(value, false);
    }

    private void setValue(float value, boolean isFromUser) {
        // The listener gets the clamped value as both ends, even when the value has not changed.
        mValue = Math.max(mMin, Math.min(mMax, value));
        invalidate();
        if (mListener != null) {
            mListener.onRangeChanged(this, mValue, mValue, isFromUser);
        }
    }

    /** Length of the track in pixels, and the pixel offset of its start. */
    private float trackLength() {
        // The thumb radius is taken off each end. A 200 px bar with a 16 px radius (8 dp at
        // density 2) has a 168 px track.
        return (mVertical ? getHeight() : getWidth()) - 2 * mThumbRadius;
    }

    /** Position of the thumb along the track: min at the left, or at the bottom when vertical. */
    private float position(float value) {
        // The range must be non-zero: with min equal to max, the float division gives NaN instead
        // of a fraction.
        float fraction = (value - mMin) / (mMax - mMin);
        // With min 0, max 100 and value 25 on that 168 px track, the thumb is at 16 + 0.25 * 168 =
        // 58 px. When vertical, it is at 16 + 0.75 * 168 = 142 px from the top.
        return mThumbRadius + (mVertical ? 1 - fraction : fraction) * trackLength();
    }

    private float valueAt(MotionEvent event) {
        float p = ((mVertical ? event.getY() : event.getX()) - mThumbRadius) / trackLength();
        // This is the inverse of position, clamped to 0..1 so touches past either end read as min
        // or max. For example, x = 100 gives (100 - 16) / 168 = 0.5, which is value 50.
        float fraction = Math.max(0f, Math.min(1f, mVertical ? 1 - p : p));
        return mMin + fraction * (mMax - mMin);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar leaves touches unconsumed and makes no listener calls.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the gesture once the drag has
                    // started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this, true);
                }
                // Down also moves the thumb to the touch point, so a tap jumps straight there.
                setValue(valueAt(event), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(valueAt(event), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final value is applied before stop tracking, so the listener gets the last
                // position first.
                setValue(valueAt(event), true);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // across is the centre line on the cross axis. start and end are chosen so the track
        // always runs from the smaller coordinate to the larger one.
        float across = (mVertical ? getWidth() : getHeight()) / 2f;
        float start = position(mVertical ? mMax : mMin);
        float end = position(mVertical ? mMin : mMax);
        float thumb = position(mValue);
        if (mVertical) {
            canvas.drawLine(across, start, across, end, mTrackPaint);
            canvas.drawCircle(across, thumb, mThumbRadius, mThumbPaint);
        } else {
            canvas.drawLine(start, across, end, across, mTrackPaint);
            canvas.drawCircle(thumb, across, mThumbRadius, mThumbPaint);
        }
    }
}
