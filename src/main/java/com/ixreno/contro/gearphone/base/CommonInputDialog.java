/*
 * Input dialog built the same way as CommonDialog, but with an editable text field in place of the
 * message. Values set through the chained setters are applied by createDone. Each button dismisses
 * the dialog and then gives its listener the field's text with surrounding whitespace trimmed.
 * setViewContent fills the field with starting text.
 */
package com.ixreno.contro.gearphone.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.ixreno.contro.gearphone.R;

/**
 * 通用输入弹出框
 */
public class CommonInputDialog extends Dialog {

    private BaoParams mParams;
    private TextView mPositiveView;
    private TextView mNegativeView;
    private TextView mTitleView;
    public EditText mContentView;

    public CommonInputDialog(Context context) {
        super(context);
        init();
    }

    protected CommonInputDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void init() {
        mParams = new BaoParams();
        // The layout must provide an et_content EditText along with the title and button ids.
        setContentView(R.layout.dialog_change_name_layout);
        mPositiveView = findViewById(R.id.btn_positive);
        mNegativeView = findViewById(R.id.btn_negative);
        mTitleView = findViewById(R.id.tv_title);
        mContentView = findViewById(R.id.et_content);
        // Focusable in both modes so that a tap focuses the field and it can take keyboard input.
        mContentView.setFocusable(true);
        mContentView.setFocusableInTouchMode(true);
        mPositiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mParams != null && mParams.positiveListener != null) {
                    // The text is trimmed before it is passed on; for example, "  abc " arrives as
                    // "abc", and a field holding only spaces gives an empty string.
                    mParams.positiveListener.onClick(mContentView.getText().toString().trim());
                }
            }
        });

        mNegativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mParams != null && mParams.negativeListener != null) {
                    // The negative button also gets the trimmed text, so its listener can see what
                    // was typed before cancelling.
                    mParams.negativeListener.onClick(mContentView.getText().toString().trim());
                }
            }
        });
    }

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

    public CommonInputDialog setViewTitle(CharSequence title) {
        mParams.title = title;
        return this;
    }

    /**
     * Sets the field's starting text, which the user can edit, not a fixed message.
     */
    public CommonInputDialog setViewContent(CharSequence content) {
        mParams.content = content;
        return this;
    }

    public CommonInputDialog setPositiveButton(CharSequence text, final OnClickListener listener) {
        mParams.positiveTitle = text;
        mParams.positiveListener = listener;
        return this;
    }

    public CommonInputDialog setNegativeButton(CharSequence text, final OnClickListener listener) {
        mParams.negativeTitle = text;
        mParams.negativeListener = listener;
        return this;
    }

    /**
     * Must be called before show, or the setter values never reach the views.
     */
    public CommonInputDialog createDone() {
        mParams.apply(this);
        return this;
    }

    public void setContentGravity(int gravity) {
        Window window = getWindow();
        if(null != window) {
            TextView instructionView;
            // Aligns the text inside the input field; this is the same view as mContentView.
            instructionView = window.getDecorView().findViewById(R.id.et_content);
            instructionView.setGravity(gravity);
        }
    }

    private class BaoParams {
        public CharSequence title;
        public CharSequence content;

        public CharSequence positiveTitle;
        public OnClickListener positiveListener;
        public CharSequence negativeTitle;
        public OnClickListener negativeListener;

        public void apply(CommonInputDialog dialog) {
            if (positiveTitle != null) {
                dialog.mPositiveView.setText(positiveTitle);
            }
            // Without a negative title the negative button is hidden, leaving only the confirm
            // action.
            if (negativeTitle != null) {
                dialog.mNegativeView.setText(negativeTitle);
                dialog.mNegativeView.setVisibility(View.VISIBLE);
            } else {
                dialog.mNegativeView.setVisibility(View.GONE);
            }
            if (title != null) {
                dialog.mTitleView.setText(title);
            }

            if (content != null) {
                dialog.mContentView.setText(content);
            }
        }
    }

    /**
     * Unlike CommonDialog's listener, this one receives the trimmed input text.
     */
    public interface OnClickListener {
        public void onClick(String content);
    }
}
