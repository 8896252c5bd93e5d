package com.lorvevel.libNativeAnc;

/**
 * Static binding to the native-anc library (adaptive ANC calibration); the method is implemented in
 * native code.
 */
public class NativeAnc {

    /** Filter coefficients computed from the 1200 bytes of feed-forward measurement, or null on failure. */
    public static native byte[] getAncCoef(byte[] data);

    static {
        System.loadLibrary("native-anc");
    }
}
