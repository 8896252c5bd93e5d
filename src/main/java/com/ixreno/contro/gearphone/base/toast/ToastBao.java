/*
 * Shows a long toast with the application instance as context, so no activity is needed.
 */
package com.ixreno.contro.gearphone.base.toast;

import android.widget.Toast;

import com.ixreno.contro.gearphone.base.BaseApplication;

public class ToastBao {

    public static void showLong(String msg) {
        Toast.makeText(BaseApplication.getInstance(), msg, Toast.LENGTH_LONG).show();
    }
}
