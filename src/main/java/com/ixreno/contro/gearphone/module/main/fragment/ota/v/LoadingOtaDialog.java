/*
 * A progress dialog that the user cannot cancel, showing a tip line and a percentage readout. The
 * tip passed to the constructor replaces the default ota_loading_title text unless it is null or
 * empty. The views are only looked up in onCreate, so the setters only take effect once the dialog
 * has been shown for the first time.
 */
package com.ixreno.contro.gearphone.module.main.fragment.ota.v;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixreno.contro.gearphone.R;

public class LoadingOtaDialog extends Dialog {

    private TextView mLoadingTv;
    private String mLoadingTip;
    private Context mContext;
    private TextView mTvLoadingValues;

    public LoadingOtaDialog(Context context, String loadingTip) {
        super(context, R.style.style_uc_dialog_progress);
        this.mContext = context;
        this.mLoadingTip = loadingTip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ota_progress);
        // Back and outside touches can't close it, so the owner has to call dismiss.
        setCancelable(false);
        mLoadingTv = findViewById(R.id.tv_loading_tips);
        String loadingTip = mContext.getString(R.string.ota_loading_title);
        if (!TextUtils.isEmpty(mLoadingTip)) {
            loadingTip = mLoadingTip;
        }
        mLoadingTv.setText(loadingTip);
        mTvLoadingValues = findViewById(R.id.tv_progress_values);
    }

    /**
     * 设置提示框的值
     *
     * @param value 进度百分比
     */
    public void setLoadValues(int value) {
        // This is null until onCreate runs, so earlier calls are dropped; a value of 42 shows
        // "42%".
        if (mTvLoadingValues != null) {
            mTvLoadingValues.setText(value + "%");
        }
    }

    /**
     * 设置提示框message
     *
     * @param message 字符
     */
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

    /**
     * 设置提示框message文字
     *
     * @param message 文字资源id
     */
    public void setMessage(int message) {
        if (mLoadingTv != null) {
            // The resource id is resolved through the dialog's own context.
            mLoadingTv.setText(getContext().getString(message));
        }
    }
}
