package com.lorvevel.sdk.api.utils;

/**
 * Link types; the values are bits, so several can be combined into a mask.
 */
public enum ConnectionProtocol {
    PROTOCOL_SPP(0x01),
    PROTOCOL_BLE(0x02);

    private final int mValue;

    ConnectionProtocol(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
