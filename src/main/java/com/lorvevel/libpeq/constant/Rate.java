package com.lorvevel.libpeq.constant;

/**
 * Sample rates the PEQ coefficients are computed for. The ordinal is the bit index of a rate in the
 * packed sample-rate mask, so the order must stay as it is, smallest first.
 */
public enum Rate {
    R8(8000),
    R16(16000),
    R32(32000),
    R441(44100),
    R48(48000),
    R882(88200),
    R96(96000);

    private final int mSampleRateValue;

    Rate(int sampleRateValue) {
        mSampleRateValue = sampleRateValue;
    }

    public int getSampleRateValue() {
        return mSampleRateValue;
    }

    /**
     * The rate at this ordinal (its bit index in the mask), or null when there is none.
     */
    public static Rate valueOf(int ordinal) {
        Rate[] all = values();
        if (ordinal < 0 || ordinal >= all.length) {
            return null;
        }
        return all[ordinal];
    }
}
