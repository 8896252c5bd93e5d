package com.ixreno.contro.gearphone.utils;

/**
 * Guards against double taps: true when the last accepted click is at least MIN_DELAY ms ago.
 */
public class ClickUtil {

    private static final long MIN_DELAY = 1000;
    private static long sLastClick;

    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - sLastClick >= MIN_DELAY) {
            sLastClick = now;
            return true;
        }
        return false;
    }
}
