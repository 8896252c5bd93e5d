package com.ixreno.contro.lite.widget.seekbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A RangeSeekBar laid out upright: the minimum at the bottom, the maximum at the top.
 */
public class VerticalRangeSeekBar extends RangeSeekBar {
    public VerticalRangeSeekBar(Context context) {
        this(context, null);
    }

    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVertical = true;
    }
}
