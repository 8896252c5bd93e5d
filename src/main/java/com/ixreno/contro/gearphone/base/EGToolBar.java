/*
 * A Toolbar subclass that finds its left, middle and right title text views, a root view group and
 * a container for extra right-side buttons once its inflated children exist, then offers setters
 * that return the same instance so calls can be chained. Most text and drawable setters also make
 * their target visible. Every setter dereferences a field filled in onFinishInflate, so they must
 * only be called after inflation, and the layout must contain each looked-up id.
 */
package com.ixreno.contro.gearphone.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.utils.ScreenUtils;

public class EGToolBar extends Toolbar {

    private TextView mTxtLeftTitle;
    private TextView mTxtMiddleTitle;
    private TextView mTxtRightTitle;
    private LinearLayout mRightButtonsContainer;
    private ViewGroup rooView;


    public EGToolBar(Context context) {
        super(context);
    }

    public EGToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EGToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTxtLeftTitle = (TextView) findViewById(R.id.txt_left_title);
        mTxtMiddleTitle = (TextView) findViewById(R.id.txt_main_title);
        // Selected state is what lets a TextView with marquee ellipsizing scroll, so a long middle
        // title can move if its layout uses marquee.
        mTxtMiddleTitle.setSelected(true);
        mTxtRightTitle = (TextView) findViewById(R.id.txt_right_title);
        rooView = (ViewGroup) findViewById(R.id.tool_bar_root_view);
        mRightButtonsContainer = (LinearLayout) findViewById(R.id.rightButtonsContainer);
    }

    /**
     * 设置背景颜色
     *
     * @return
     */
    public EGToolBar setBgColor(int colorResId) {

        // The argument is a color resource id resolved through getResources, not a raw ARGB value,
        // unlike setLeftTitleColor and setRightTitleColor, which take the color itself.
        rooView.setBackgroundColor(this.getResources().getColor(colorResId));
        return this;
    }

    public EGToolBar setTitle(String text) {
        mTxtMiddleTitle.setVisibility(VISIBLE);
        mTxtMiddleTitle.setText(text);
        return this;
    }

    public EGToolBar setMainTitleColor(int color) {
        // Like setBgColor, this expects a color resource id; passing an ARGB int such as
        // 0xFFFFFFFF would be looked up as an id.
        mTxtMiddleTitle.setTextColor(this.getResources().getColor(color));
        return this;
    }

    /**
     * 添加其他右侧按钮
     *
     * @param view
     */
    public void addRightButton(View view) {

        // A null view is ignored rather than added.
        if (view != null) {
            mRightButtonsContainer.addView(view);
        }

    }

    /**
     * 是否包含该右侧按钮
     *
     * @param view
     * @return
     */
    public boolean containRightButton(View view) {

        // Matching is by reference and only against direct children of the container, so a view
        // nested deeper reports false.
        int childCount = mRightButtonsContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (mRightButtonsContainer.getChildAt(i) == view) {
                return true;
            }
        }

        return false;
    }

    public void removeRightButton(View view) {

        if (view == null) {
            return;
        }

        // Only a direct child is removed; the loop stops after removal because removeView shifts
        // the remaining children and makes childCount stale.
        int childCount = mRightButtonsContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (mRightButtonsContainer.getChildAt(i) == view) {
                mRightButtonsContainer.removeView(view);
                break;
            }
        }
    }


    public EGToolBar setLeftTitleText(String text) {
        mTxtLeftTitle.setVisibility(VISIBLE);
        mTxtLeftTitle.setText(text);
        return this;
    }

    public EGToolBar setLeftTitleColor(int color) {
        mTxtLeftTitle.setTextColor(color);
        return this;
    }

    /**
     * 设置leftTitle左侧图标
     *
     * @param res
     * @return
     */
    public EGToolBar setLeftTitleDrawable(int res) {
        Drawable dwLeft = ContextCompat.getDrawable(getContext(), res);
        // setCompoundDrawables draws nothing without bounds, so the drawable is sized to its
        // minimum width and height.
        dwLeft.setBounds(0, 0, dwLeft.getMinimumWidth(), dwLeft.getMinimumHeight());
        // Replaces all four compound drawables, clearing any top, right or bottom drawable set
        // before.
        mTxtLeftTitle.setCompoundDrawables(dwLeft, null, null, null);
        return this;
    }

    public EGToolBar setLeftTitleClickListener(OnClickListener onClickListener) {
        mTxtLeftTitle.setOnClickListener(onClickListener);
        return this;
    }

    public EGToolBar setRightTitleText(String text) {
        mTxtRightTitle.setVisibility(VISIBLE);
        mTxtRightTitle.setText(text);
        return this;
    }

    public EGToolBar setRightTitleClickable(boolean clickable) {
        mTxtRightTitle.setClickable(clickable);
        return this;
    }

    public EGToolBar setRightTitleTextSize(float textSize) {
        // setTextSize with a float uses scaled sp units.
        mTxtRightTitle.setVisibility(VISIBLE);
        mTxtRightTitle.setTextSize(textSize);
        return this;
    }

    public EGToolBar setRightTitleColor(int color) {
        mTxtRightTitle.setTextColor(color);
        return this;
    }

    public EGToolBar setRightTitleVisibility(boolean isVisibility) {
        if (isVisibility) {
            mTxtRightTitle.setVisibility(VISIBLE);
        } else {
            // GONE frees the space in the layout instead of leaving a blank slot as INVISIBLE
            // would.
            mTxtRightTitle.setVisibility(GONE);
        }
        return this;
    }

    /**
     * 设置rightTitle右侧图标
     *
     * @param res
     * @return
     */
    public EGToolBar setRightTitleDrawable(int res) {
        Drawable dwRight = ContextCompat.getDrawable(getContext(), res);
        dwRight.setBounds(0, 0, dwRight.getMinimumWidth(), dwRight.getMinimumHeight());
        // Sets only the right slot and clears the left, so this and setRightTitleLeftDrawable
        // overwrite each other's icon.
        mTxtRightTitle.setCompoundDrawables(null, null, dwRight, null);
        mTxtRightTitle.setVisibility(VISIBLE);
        return this;
    }

    public EGToolBar setRightTitleDrawable(Drawable dwRight, int width, int height) {
        // Width and height pass through ScreenUtils.dpToPx before becoming the bounds, instead of
        // using the drawable's own size.
        dwRight.setBounds(0, 0, ScreenUtils.dpToPx(width), ScreenUtils.dpToPx(height));
        mTxtRightTitle.setCompoundDrawables(null, null, dwRight, null);
        mTxtRightTitle.setVisibility(VISIBLE);
        return this;
    }

    /**
     * 设置rightTitle左侧图标
     *
     * @param res
     * @return
     */
    public EGToolBar setRightTitleLeftDrawable(int res) {
        Drawable dwLeft = ContextCompat.getDrawable(getContext(), res);
        dwLeft.setBounds(0, 0, dwLeft.getMinimumWidth(), dwLeft.getMinimumHeight());
        mTxtRightTitle.setCompoundDrawables(dwLeft, null, null, null);
        mTxtRightTitle.setVisibility(VISIBLE);
        return this;
    }


    public EGToolBar setRightTitleBg(int res) {
        mTxtRightTitle.setBackgroundResource(res);
        return this;
    }

    public EGToolBar setRightTitleEnable(boolean enable) {
        mTxtRightTitle.setEnabled(enable);
        return this;
    }

    public EGToolBar setRightTitleClickListener(OnClickListener onClickListener) {
        mTxtRightTitle.setOnClickListener(onClickListener);
        return this;
    }


}
