package com.lorvevel.libpeq.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The PEQ UI data of one custom EQ as kept in NV (0xEF00 + slot): for each of the 10 bands the
 * enable byte, then frequency, bandwidth and gain as little-endian floats; then the master gain.
 */
public class PeqUiDataStru {
    public static final int BAND_NUM = 10;
    private static final int BAND_SIZE = 1 + 4 * 3;
    private static final int RAW_SIZE = BAND_NUM * BAND_SIZE + 4;

    private PeqBandInfo[] mBands;
    private float mMasterGain;

    public PeqUiDataStru(PeqBandInfo[] bands) {
        mBands = bands;
    }

    public void setMasterGain(double masterGain) {
        mMasterGain = (float) masterGain;
    }

    public float getMasterGain() {
        return mMasterGain;
    }

    public List<PeqBandInfo> getPeqBandInfoList() {
        return new ArrayList<>(Arrays.asList(mBands));
    }

    public byte[] getRaw() {
        ByteBuffer buf = ByteBuffer.allocate(RAW_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        for (PeqBandInfo band : mBands) {
            buf.put((byte) (band.isEnable() ? 1 : 0));
            buf.putFloat(band.getFreq());
            buf.putFloat(band.getBw());
            buf.putFloat(band.getGain());
        }
        buf.putFloat(mMasterGain);
        return buf.array();
    }

    /**
     * The inverse of getRaw; null when the NV value is not a whole UI data record.
     */
    public static PeqUiDataStru fromRaw(byte[] raw) {
        if (raw == null || raw.length != RAW_SIZE) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        PeqBandInfo[] bands = new PeqBandInfo[BAND_NUM];
        for (int i = 0; i < BAND_NUM; i++) {
            byte enable = buf.get();
            float freq = buf.getFloat();
            float bw = buf.getFloat();
            float gain = buf.getFloat();
            bands[i] = new PeqBandInfo(freq, bw, gain, enable);
        }
        PeqUiDataStru stru = new PeqUiDataStru(bands);
        stru.setMasterGain(buf.getFloat());
        return stru;
    }
}
