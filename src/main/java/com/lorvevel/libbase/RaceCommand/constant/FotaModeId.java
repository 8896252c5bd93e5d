package com.lorvevel.libbase.RaceCommand.constant;

/** FOTA mode sent in the FOTA start command. */
public enum FotaModeId {
    Active(0),
    Background(1),
    Adaptive(2);

    private final int mValue;

    FotaModeId(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
