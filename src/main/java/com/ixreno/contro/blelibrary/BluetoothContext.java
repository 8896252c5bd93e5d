package com.ixreno.contro.blelibrary;

import android.content.Context;

/**
 * Holds the application context the library works with; set once at application start.
 */
public class BluetoothContext {

    private static Context sContext;

    public static void set(Context context) {
        sContext = context.getApplicationContext();
    }
}
