package com.lorvevel.libNativePeq;

import com.lorvevel.libpeq.constant.Rate;
import com.lorvevel.libpeq.model.PeqBandInfo;
import com.lorvevel.libpeq.model.PeqUiDataStru;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * PEQ coefficients for the earbuds' DSP, computed from the UI data: each enabled band is a
 * peaking biquad (centre frequency, Q = frequency / bandwidth, gain in dB) normalised to a0 = 1.
 * <p>
 * Layout (little-endian): rate count (1 byte); per rate, in Rate order: the Rate ordinal (1 byte),
 * the number of enabled bands (1 byte), the master gain as a linear factor, then b0, b1, b2, a1,
 * a2 of each enabled band; every value a signed 32-bit fixed-point number with FRAC_BITS
 * fractional bits.
 */
public class NativePeq {
    public static final int FRAC_BITS = 28;

    /**
     * Returns the coefficient payload for every rate, or null when a band cannot be realised at
     * one of them (its frequency is not below half the sample rate) or no rate is given.
     */
    public static byte[] getPeqCoef(Map<Rate, Double> sampleRates, PeqUiDataStru uiData) {
        if (sampleRates == null || sampleRates.isEmpty()) {
            return null;
        }
        TreeMap<Rate, Double> rates = new TreeMap<>(sampleRates);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(rates.size());
        for (Map.Entry<Rate, Double> entry : rates.entrySet()) {
            double fs = entry.getValue();
            ByteArrayOutputStream bands = new ByteArrayOutputStream();
            int bandCount = 0;
            for (PeqBandInfo band : uiData.getPeqBandInfoList()) {
                if (!band.isEnable()) {
                    continue;
                }
                if (band.getFreq() >= fs / 2) {
                    return null;
                }
                for (double c : peaking(fs, band.getFreq(), band.getQ(), band.getGain())) {
                    writeFixed(bands, c);
                }
                bandCount++;
            }
            out.write(entry.getKey().ordinal());
            out.write(bandCount);
            writeFixed(out, Math.pow(10, uiData.getMasterGain() / 20.0));
            byte[] b = bands.toByteArray();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /**
     * b0, b1, b2, a1, a2 of a peaking filter (a0 divided out).
     */
    static double[] peaking(double fs, double freq, double q, double gainDb) {
        double a = Math.pow(10, gainDb / 40.0);
        double w0 = 2 * Math.PI * freq / fs;
        double alpha = Math.sin(w0) / (2 * q);
        double cos = Math.cos(w0);
        double a0 = 1 + alpha / a;
        return new double[]{
                (1 + alpha * a) / a0,
                (-2 * cos) / a0,
                (1 - alpha * a) / a0,
                (-2 * cos) / a0,
                (1 - alpha / a) / a0};
    }

    private static void writeFixed(ByteArrayOutputStream out, double value) {
        int v = (int) Math.round(value * (1 << FRAC_BITS));
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }
}
