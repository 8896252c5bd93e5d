package com.ixreno.contro.gearphone.base;

import android.app.Application;

/**
 * The app's Application; reachable from anywhere once it is created.
 */
public class BaseApplication extends Application {

    private static BaseApplication sInstance;

    public static BaseApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
