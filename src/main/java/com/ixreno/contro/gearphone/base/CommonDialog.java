/*
 * Custom dialog with a title, a message and up to two buttons, filled through chained setters. The
 * setters only record values in a params holder, and createDone copies them onto the views, so the
 * call order is setters, then createDone, then show. Both buttons dismiss the dialog first and
 * then call their listener, if one is set.
 */
package com.ixreno.contro.gearphone.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixreno.contro.gearphone.R;

/**
 * 通用弹出框
 */
public class CommonDialog extends Dialog {

    /**
     * Holds pending title, content and button values until createDone applies them.
     */
    private BaoParams mParams;
    private TextView mPositiveView;
    private TextView mNegativeView;
    private TextView mTitleView;
    public TextView mContentView;

    public CommonDialog(Context context) {
        super(context);
        init();
    }

    protected CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void init() {
        mParams = new BaoParams();
        // The layout is inflated in the constructor, so the view fields are ready before any
        // setter runs.
        setContentView(R.layout.dialog_common_layout);
        mPositiveView = findViewById(R.id.btn_positive);
        mNegativeView = findViewById(R.id.btn_negative);
        mTitleView = findViewById(R.id.tv_title);
        mContentView = findViewById(R.id.tv_content);

        mPositiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so a listener that opens
                // another dialog or screen does so with this one already closed.
                dismiss();
                if (mParams != null && mParams.positiveListener != null) {
                    mParams.positiveListener.onClick();
                }
            }
        });

        mNegativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mParams != null && mParams.negativeListener != null) {
                    mParams.negativeListener.onClick();
                }
            }
        });
    }

    /**
     * These set the Dialog window title, not the tv_title view that setViewTitle fills.
     */
    @Override
    @Deprecated
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    @Override
    @Deprecated
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    /**
     * Stored only; changes made after createDone stay hidden until createDone is called again.
     */
    public CommonDialog setViewTitle(CharSequence title) {
        mParams.title = title;
        return this;
    }

    public CommonDialog setViewContent(CharSequence content) {
        mParams.content = content;
        return this;
    }

    public CommonDialog setPositiveButton(CharSequence text, final OnClickListener listener) {
        mParams.positiveTitle = text;
        mParams.positiveListener = listener;
        return this;
    }

    public CommonDialog setNegativeButton(CharSequence text, final OnClickListener listener) {
        mParams.negativeTitle = text;
        mParams.negativeListener = listener;
        return this;
    }

    /**
     * Must be called before show, or the layout keeps its default texts.
     */
    public CommonDialog createDone() {
        mParams.apply(this);
        return this;
    }

    public void setContentGravity(int gravity) {
        Window window = getWindow();
        if(null != window) {
            TextView instructionView;
            // Looks up the same tv_content view that mContentView already holds.
            instructionView = window.getDecorView().findViewById(R.id.tv_content);
            instructionView.setGravity(gravity);
        }
    }

    /**
     * Inner, non-static holder; null fields leave the layout's existing text in place.
     */
    private class BaoParams {
        public CharSequence title;
        public CharSequence content;

        public CharSequence positiveTitle;
        public OnClickListener positiveListener;
        public CharSequence negativeTitle;
        public OnClickListener negativeListener;

        public void apply(CommonDialog dialog) {
            if (positiveTitle != null) {
                dialog.mPositiveView.setText(positiveTitle);
            }
            // The negative button appears only when it has a title; a listener without a title
            // stays hidden. For example, setPositiveButton alone gives a single-button dialog.
            if (negativeTitle != null) {
                dialog.mNegativeView.setText(negativeTitle);
                dialog.mNegativeView.setVisibility(View.VISIBLE);
            } else {
                dialog.mNegativeView.setVisibility(View.GONE);
            }
            // A null title or content keeps whatever text the layout already has.
            if (title != null) {
                dialog.mTitleView.setText(title);
            }

            if (content != null) {
                dialog.mContentView.setText(content);
            }
        }
    }

    /**
     * Button callback without arguments, kept separate from View.OnClickListener.
     */
    public interface OnClickListener {
        public void onClick();
    }
}
