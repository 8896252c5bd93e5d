package com.ixreno.contro.gearphone.utils;

import android.util.Log;

/**
 * The app's log helper; the one-argument form logs under a common tag.
 */
public class KLog {

    private static final String TAG = "KLog";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
