package com.lorvevel.libpeq.model;

/**
 * One band of the PEQ UI data: centre frequency, bandwidth (frequency / Q) and gain in dB.
 */
public class PeqBandInfo {
    /**
     * The UI data holds no filter type: every band is a peaking filter, reported as type 2, the
     * type the app writes.
     */
    private static final int BAND_TYPE_PEAKING = 2;

    private float mFreq;
    private float mBw;
    private float mGain;
    private byte mEnable;

    public PeqBandInfo(float freq, float bw, float gain, byte enable) {
        mFreq = freq;
        mBw = bw;
        mGain = gain;
        mEnable = enable;
    }

    public boolean isEnable() {
        return mEnable != 0;
    }

    public float getFreq() {
        return mFreq;
    }

    public float getBw() {
        return mBw;
    }

    public float getGain() {
        return mGain;
    }

    public float getQ() {
        return mFreq / mBw;
    }

    public int getBandType() {
        return BAND_TYPE_PEAKING;
    }
}
