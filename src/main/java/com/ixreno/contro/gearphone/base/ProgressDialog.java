/*
 * A non-cancelable progress dialog that keeps its tip from the constructor and builds its view in
 * onCreate, which runs on first show. Until then mLoadingTv is null and setMessage does nothing.
 */
package com.ixreno.contro.gearphone.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixreno.contro.gearphone.R;

public class ProgressDialog extends Dialog {

    private TextView mLoadingTv;
    private Context mContext;
    private String mLoadingTip;

    public ProgressDialog(Context context, String loadingTip) {
        super(context, R.style.style_uc_dialog_progress);
        this.mContext = context;
        this.mLoadingTip = loadingTip;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_uc_progress);
        setCancelable(false);
        mLoadingTv = (TextView) findViewById(R.id.loadingTv);
        // The default loading string is used unless the constructor tip is non-empty.
        String loadingTip = mContext.getString(R.string.uc_loading_title);
        if (!TextUtils.isEmpty(mLoadingTip)) {
            loadingTip = mLoadingTip;
        }
        mLoadingTv.setText(loadingTip);
    }


    public void setMessage(CharSequence message) {
        if (mLoadingTv != null) {
            mLoadingTv.setText(message);
        }
    }


    public void setMessage(String message) {
        if (mLoadingTv != null) {
            mLoadingTv.setText(message);
        }
    }

    public void setMessage(int message) {
        if (mLoadingTv != null) {
            // The int is treated as a string resource id.
            mLoadingTv.setText(getContext().getString(message));
        }
    }


}
