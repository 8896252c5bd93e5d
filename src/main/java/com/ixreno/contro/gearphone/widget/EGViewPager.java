/*
 * Extends ViewPager with a flag that every touch path checks. While the flag is false, the pager
 * neither takes touches from its children nor handles them itself.
 */
package com.ixreno.contro.gearphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off; pages then change only through setCurrentItem.
 */
public class EGViewPager extends ViewPager {

    private boolean mCanSlide = true;

    public EGViewPager(Context context) {
        super(context);
    }

    public EGViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSlide(boolean canSlide) {
        mCanSlide = canSlide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit skips ViewPager's intercept entirely when sliding is off, so children
        // receive every touch.
        return mCanSlide && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed, so the pages are never dragged.
        return mCanSlide && super.onTouchEvent(ev);
    }
}
