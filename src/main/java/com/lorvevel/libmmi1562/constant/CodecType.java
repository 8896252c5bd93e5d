/*
 * Names the audio codec reported in A2DP info by mapping a raw codec byte to SBC, AAC or a
 * catch-all vendor constant.
 */
package com.lorvevel.libmmi1562.constant;

public enum CodecType {
    SBC(0x00, "SBC"),
    AAC(0x02, "AAC"),
    VENDOR(0xFF, "Vendor");

    private int mValue;
    private String mName;

    private CodecType(int value, String name) {
        mValue = value;
        mName = name;
    }

    /**
     * Any byte other than 0x00 or 0x02, including 0xFF, returns VENDOR.
     */
    public static CodecType getCodecType(byte codec) {
        switch (codec) {
            case 0x00: return SBC;
            case 0x02: return AAC;
        }

        return VENDOR;
    }

    public int getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }
}
