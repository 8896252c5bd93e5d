/*
 * Dialog with a title, content text and up to two buttons, set up through chained setters and
 * applied in one step. The constructors inflate the layout and attach the button handlers at once.
 * The setters only record values, and createDone copies them onto the views, so createDone must
 * follow the setters and come before show. Each button dismisses the dialog first and then calls
 * the listener stored for it, if there is one.
 */
package com.telrotra.contro.gearphone.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telrotra.contro.gearphone.R;

public class CommonDialog extends Dialog {
    public interface OnClickListener {
        void onClick();
    }

    private BaoParams mParams;
    private TextView mNegativeView;
    private TextView mPositiveView;
    private TextView mTitleView;
    /**
     * Public, unlike the other views, so callers can reach the content text view directly.
     */
    public TextView mContentView;


    public CommonDialog(Context context) {
        super(context);init();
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
        setContentView(R.layout.dialog_common_layout);

        mPositiveView = (TextView) findViewById(R.id.btn_positive);
        mNegativeView = (TextView) findViewById(R.id.btn_negative);
        mTitleView = (TextView) findViewById(R.id.tv_title);
        mContentView = (TextView) findViewById(R.id.tv_content);

        mPositiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener runs with the dialog already closed, so the
                // listener need not dismiss it.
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

    /**
     * Only stores the value, like the other setters; nothing appears until createDone.
     */
    public CommonDialog setViewTitle(CharSequence title) {
        mParams.title = title;
        return this;
    }
    public CommonDialog setViewContent(CharSequence content) {
        mParams.content = content;
        return this;
    }

    public CommonDialog setPositiveButton(CharSequence text, CommonDialog.OnClickListener listener) {
        mParams.positiveTitle = text;
        mParams.positiveListener = listener;
        return this;
    }

    public CommonDialog setNegativeButton(CharSequence text, CommonDialog.OnClickListener listener) {
        mParams.negativeTitle = text;
        mParams.negativeListener = listener;
        return this;
    }

    public CommonDialog createDone() {
        mParams.apply(this);
        return this;
    }

    /**
     * Acts on the view right away rather than through createDone; the lookup through the decor
     * view finds the same view that mContentView holds.
     */
    public void setContentGravity(int gravity) {
        Window window = getWindow();
        if (window != null) {
            TextView contentText = (TextView) window.getDecorView().findViewById(R.id.tv_content);
            contentText.setGravity(gravity);
        }
    }



    /**
     * Holds the builder values until apply. A null field leaves that view as the layout defines
     * it, except the negative button, which is hidden whenever no negative title was set.
     */
    private class BaoParams {
        public CharSequence positiveTitle;
        public CharSequence negativeTitle;
        public CharSequence title;
        public CharSequence content;
        public CommonDialog.OnClickListener positiveListener;
        public CommonDialog.OnClickListener negativeListener;


        public void apply(CommonDialog dialog) {
            if (positiveTitle != null) {
                dialog.mPositiveView.setText(positiveTitle);
            }
            // The negative title decides whether the button is shown: setNegativeButton("Cancel",
            // l) shows it, and with no such call it is GONE, which gives a one-button dialog.
            if (negativeTitle != null) {
                dialog.mNegativeView.setText(negativeTitle);
                dialog.mNegativeView.setVisibility(View.VISIBLE);
            } else {
                dialog.mNegativeView.setVisibility(View.GONE);
            }

            if (title != null){
                dialog.mTitleView.setText(title);
            }

            if(content!=null){
                dialog.mContentView.setText(content);
            }
        }

    }
}
