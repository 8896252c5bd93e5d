/*
 * A Dialog created only through two static factories, since both constructors are private. The
 * full constructor applies the AppDialog theme, sets the layout, then makes the window transparent
 * and sets its size, gravity and vertical offset.
 */
package com.ixreno.contro.gearphone.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixreno.contro.gearphone.R;

public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context, int resId, int width, int height) {
        // Centers the dialog with no vertical offset.
        this(context, resId, width, height, Gravity.CENTER, 0);
    }

    private LoadingDialog(Context context, int resId, int width, int height, int gravity, int offY) {
        super(context, R.style.AppDialog);

        //设置layout
        setContentView(resId);

        //设置Windows属性
        Window window = this.getWindow();
        if (window == null) {
            // Without a window the layout is kept but no size or position is applied.
            return;
        }
        // Color 0 is fully transparent, so only the layout's own drawing is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams params = window.getAttributes();
        // A width or height of zero or less becomes WRAP_CONTENT; both factories pass 0, 0, so
        // their dialogs always wrap content.
        if (width > 0) {
            params.width = width;
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (height > 0) {
            params.height = height;
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        params.gravity = gravity;
        params.y = offY;
        window.setAttributes(params);
    }

    public static LoadingDialog loading(Context context, String tips) {
        LoadingDialog dialog = new LoadingDialog(context, R.layout.base_loading_layout, 0, 0);
        // Outside touches do not dismiss it; cancelable stays at the Dialog default.
        dialog.setCanceledOnTouchOutside(false);
        // The tip view is shown only for non-empty text, otherwise it stays as the layout defines
        // it.
        if (!TextUtils.isEmpty(tips)) {
            TextView tv = (TextView) dialog.findViewById(R.id.loading_tips_tv);
            tv.setVisibility(View.VISIBLE);
            tv.setText(tips);
        }
        return dialog;
    }


    public static LoadingDialog customAppDialog(Context context, int resId) {
        return new LoadingDialog(context, resId, 0, 0);
    }


}
