package com.lorvevel.libutils;

public class ContentChecker {
    /** True when every byte is 0xFF (an erased flash page). */
    public static boolean isAllDummyHexFF(byte[] data) {
        for (byte b : data) {
            if (b != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }
}
