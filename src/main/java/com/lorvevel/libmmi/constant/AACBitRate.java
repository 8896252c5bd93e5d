/*
 * Maps the raw AAC bit-rate codes reported by the device to named constants, each carrying its
 * code and a display label; FieldTrialRelatedNV prints that label in its report.
 */
package com.lorvevel.libmmi.constant;

public enum AACBitRate {
    AACBitRate_384kpbs(0x60000, "384 kpbs"),
    AACBitRate_320kpbs(0x50000, "320 kpbs"),
    AACBitRate_256kpbs(0x40000, "256 kpbs"),
    AACBitRate_228kpbs(0x39000, "228 kpbs"),
    AACBitRate_192kpbs(0x30000, "192 kpbs"),
    UNKNOWN(0x00, "UNKNOWN"),
    ;

    private int mValue;
    private String mName;

    AACBitRate(int value, String name) {
        mValue = value;
        mName = name;
    }

    /**
     * Matches the code exactly against the five known values. Anything else, including 0, yields
     * UNKNOWN, so callers never get null.
     */
    public static AACBitRate getAACBitRate(long bitRate) {
        if (bitRate == 0x60000) {
            return AACBitRate_384kpbs;

        } else if (bitRate == 0x50000) {
            return AACBitRate_320kpbs;

        } else if (bitRate == 0x40000) {
            return AACBitRate_256kpbs;

        } else if (bitRate == 0x39000) {
            return AACBitRate_228kpbs;

        } else if (bitRate == 0x30000) {
            return AACBitRate_192kpbs;

        } else {
            return UNKNOWN;
        }
    }

    public int getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }
}
