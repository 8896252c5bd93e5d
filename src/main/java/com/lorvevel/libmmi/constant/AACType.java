/*
 * Maps the one-byte AAC type setting to named constants with a display label, which
 * FieldTrialRelatedNV uses when it builds its report.
 */
package com.lorvevel.libmmi.constant;

public enum AACType {
    BT_SNK_SRV_A2DP_MPEG_2_AND_4_LC(0, "A2DP_MPEG_2_AND_4_LC"),
    BT_SNK_SRV_A2DP_MPEG_2_LC(1, "A2DP_MPEG_2_LC"),
    UNKNOWN(0xFF, "UNKNOWN"),
    ;

    private int mValue;
    private String mName;

    AACType(int value, String name) {
        mValue = value;
        mName = name;
    }

    /**
     * Only 0 and 1 are known; every other value, including the 255 that UNKNOWN carries, falls to
     * UNKNOWN.
     */
    public static AACType getAACType(short aacType) {
        switch(aacType) {
            case 0:
                return BT_SNK_SRV_A2DP_MPEG_2_AND_4_LC;
            case 1:
                return BT_SNK_SRV_A2DP_MPEG_2_LC;
            default:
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
