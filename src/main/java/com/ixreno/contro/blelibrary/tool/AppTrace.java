/*
 * Holds the application context for the whole process and tracks the foreground activity. init
 * stores the application context and, when it is an Application, registers lifecycle callbacks in
 * which only onActivityResumed acts: it records the resumed activity's class name. getContext and
 * getCurrentActivityName read these static fields, so both keep their initial values until init
 * runs.
 */
package com.ixreno.contro.blelibrary.tool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the application context and the name of the activity in front, from init at application
 * start.
 */
public class AppTrace {

    private static Context sContext;
    /**
     * Starts empty rather than null, so callers can compare it without a null check before any
     * activity has resumed.
     */
    private static String sCurrentActivityName = "";

    public static void init(Context context) {
        // The application context is stored, not the one passed in, so the static field never
        // holds an activity.
        sContext = context.getApplicationContext();
        if (sContext instanceof Application) {
            ((Application) sContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    sCurrentActivityName = activity.getClass().getName();
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    /**
     * Null until init has run.
     */
    public static Context getContext() {
        return sContext;
    }

    /** Class name of the activity last resumed. */
    public static String getCurrentActivityName() {
        return sCurrentActivityName;
    }
}
