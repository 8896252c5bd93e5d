package com.lorvevel.libmmi.model;

/**
 * One NV key and the value to write to it, as read from an NVR file.
 */
public class NvrDescriptor {
    private final int mNvKey;
    private final byte[] mNvValue;

    public NvrDescriptor(int nvKey, byte[] nvValue) {
        mNvKey = nvKey;
        mNvValue = nvValue;
    }

    public int getNvKey() {
        return mNvKey;
    }

    public byte[] getNvValue() {
        return mNvValue;
    }
}
