package com.lorvevel.sdk.api.utils;

public enum DeviceType {

    /**
     * Unknown type device.
     */
    UNKNOWN(-1, "Unknown"),

    /**
     * The headset device.
     */
    HEADSET(0, "Headset"),
    /**
     * The earbuds device.
     */
    EARBUDS(1, "Earbuds");

    /**
     * Get device type.
     *
     * @param type the value of the device type.
     * @return The device related object of DeviceType.class.
     */
    public static DeviceType getDeviceType(int type) {
        // Only 0 and 1 are mapped. Both -1 (UNKNOWN's own value) and something like 7 return
        // UNKNOWN.
        switch (type) {
            case 0:
                return HEADSET;
            case 1:
                return EARBUDS;

            default:
                return UNKNOWN;
        }
    }

    private int mValue;
    private String mName;

    /**
     * The value passed here must match the case in getDeviceType, or the round trip through
     * getValue breaks.
     */
    DeviceType(int value, String name) {
        mValue = value;
        mName = name;
    }

    public int getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

}
