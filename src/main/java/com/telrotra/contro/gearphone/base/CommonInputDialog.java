/*
 * Dialog with a title, an editable text field and up to two buttons. Like CommonDialog, its
 * chained setters only record values, and createDone applies them to the views. The text field is
 * made focusable in touch mode when the dialog is built, and an applied setViewContent fills it
 * with starting text. Either button dismisses the dialog and then passes the field's current text,
 * trimmed, to the listener stored for that button.
 */
package com.telrotra.contro.gearphone.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.telrotra.contro.gearphone.R;

public class CommonInputDialog extends Dialog {
    public interface OnClickListener {
        void onClick(String content);
    }

    private BaoParams mParams;
    private TextView mNegativeView;
    private TextView mPositiveView;
    private TextView mTitleView;
    /**
     * Public so callers can read or change the input field directly.
     */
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
        setContentView(R.layout.dialog_change_name_layout);
        mPositiveView = (TextView) findViewById(R.id.btn_positive);
        mNegativeView = (TextView) findViewById(R.id.btn_negative);
        mTitleView = (TextView) findViewById(R.id.tv_title);
        mContentView = findViewById(R.id.et_content);
        // Both focus flags are set so the field can take focus from a touch as well as from key
        // navigation.
        mContentView.setFocusable(true);
        mContentView.setFocusableInTouchMode(true);
        mPositiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mParams != null && mParams.positiveListener != null) {
                    // The text is read at click time and trimmed, so "  abc " arrives as "abc" and
                    // input of only spaces arrives as an empty string.
                    mParams.positiveListener.onClick(mContentView.getText().toString().trim());
                }
            }
        });
        mNegativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mParams != null && mParams.negativeListener != null) {
                    // The negative listener also gets the trimmed text, so a cancel handler can
                    // see what was typed.
                    mParams.negativeListener.onClick(mContentView.getText().toString().trim());
                }
            }
        });
    }

    @Deprecated
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
    }

    @Deprecated
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    public CommonInputDialog setViewTitle(CharSequence title) {
        mParams.title = title;
        return this;
    }
    /**
     * Becomes the field's actual starting text, not a hint, once createDone runs; the user can
     * edit it before either button reads it.
     */
    public CommonInputDialog setViewContent(CharSequence content) {
        mParams.content = content;
        return this;
    }

    public CommonInputDialog setPositiveButton(CharSequence text, CommonInputDialog.OnClickListener listener) {
        mParams.positiveTitle = text;
        mParams.positiveListener = listener;
        return this;
    }

    public CommonInputDialog setNegativeButton(CharSequence text, CommonInputDialog.OnClickListener listener) {
        mParams.negativeTitle = text;
        mParams.negativeListener = listener;
        return this;
    }

    public CommonInputDialog createDone() {
        mParams.apply(this);
        return this;
    }

    /**
     * Changes the input field's gravity at once, finding the field through the window's decor
     * view; unlike the setters, it does not wait for createDone.
     */
    public void setContentGravity(int gravity) {
        Window window = getWindow();
        if (window != null) {
            TextView contentText = (TextView) window.getDecorView().findViewById(R.id.et_content);
            contentText.setGravity(gravity);
        }
    }



    private class BaoParams {
        public CharSequence positiveTitle;
        public CharSequence negativeTitle;
        public CharSequence title;
        public CharSequence content;
        public CommonInputDialog.OnClickListener positiveListener;
        public CommonInputDialog.OnClickListener negativeListener;


        /**
         * A null field leaves the layout's own value, and a missing negative title hides the
         * negative button even if a negative listener was set.
         */
        public void apply(CommonInputDialog dialog) {
            if (positiveTitle != null) {
                dialog.mPositiveView.setText(positiveTitle);
            }
            if (negativeTitle != null) {
                dialog.mNegativeView.setText(negativeTitle);
                dialog.mNegativeView.setVisibility(View.VISIBLE);
            } else {
                dialog.mNegativeView.setVisibility(View.GONE);
            }

            if (title != null){
                dialog.mTitleView.setText(title);
            }

            // Calling createDone again after the user has typed would replace the typed text with
            // this stored content.
            if(content!=null){
                dialog.mContentView.setText(content);
            }
        }

    }
}
