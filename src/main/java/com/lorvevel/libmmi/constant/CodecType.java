/*
 * Maps the codec byte of an A2DP status packet to a named codec type for display.
 */
package com.lorvevel.libmmi.constant;

public enum CodecType {
    SBC(0x00, "SBC"),
    AAC(0x02, "AAC"),
    VENDOR(0xFF, "Vendor"),
    ;

    private int mValue;
    private String mName;

    CodecType(int value, String name) {
        mValue = value;
        mName = name;
    }

    /**
     * Any byte other than 0x00 and 0x02 reports VENDOR, so this mapping has no unknown case.
     */
    public static CodecType getCodecType(byte codecType) {
        switch (codecType) {
            case 0x00:
                return SBC;
            case 0x02:
                return AAC;
            default:
                return VENDOR;
        }
    }

    public int getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }
}
