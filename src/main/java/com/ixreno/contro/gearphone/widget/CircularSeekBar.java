/*
 * Draws a full grey ring with a green arc over it, whose sweep follows the progress. setProgress
 * clamps the value and invalidates the view. onDraw then rebuilds the ring's bounds from the
 * current size and padding each time.
 */
package com.ixreno.contro.gearphone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that shows a level of 0..100: a grey track with the filled part drawn clockwise from the
 * top.
 */
public class CircularSeekBar extends View {
    private static final int MAX = 100;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 4 dp in pixels. Both paints share it, and onDraw uses half of it to inset
        // the oval.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(Color.LTGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.rgb(0x2E, 0x9E, 0x4F));
    }

    /** Values outside 0..100 are clamped. */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mTrackPaint.getStrokeWidth() / 2;
        // The ring fits the largest square inside the padding and is centred along the longer
        // side. The oval is inset by half the stroke so the stroke stays inside that square.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        mOval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(mOval, 0, 360, false, mTrackPaint);
        // The sweep is 3.6 degrees per unit, clockwise from -90 (the top): progress 25 sweeps 90
        // degrees to the right-hand side, and 100 closes the circle.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mProgressPaint);
    }
}
