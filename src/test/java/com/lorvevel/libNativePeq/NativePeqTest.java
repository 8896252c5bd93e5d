/*
 * Checks the byte layout and the maths of NativePeq.getPeqCoef. ui pads the given bands to
 * BAND_NUM with disabled zero bands, and rates maps each Rate to its own sample-rate value. The
 * result is read back as little-endian fixed-point ints with FRAC_BITS fractional bits. The layout
 * read is a rate-count byte; then, for each rate, its ordinal, a band count, the master gain and
 * five coefficients for each enabled band.
 */
package com.lorvevel.libNativePeq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorvevel.libpeq.constant.Rate;
import com.lorvevel.libpeq.model.PeqBandInfo;
import com.lorvevel.libpeq.model.PeqUiDataStru;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

/** The PEQ coefficient rules: peaking response, per-rate blocks, bands that cannot be realised. */
public class NativePeqTest {

    private static PeqUiDataStru ui(float masterGain, PeqBandInfo... bands) {
        PeqBandInfo[] all = new PeqBandInfo[PeqUiDataStru.BAND_NUM];
        for (int i = 0; i < all.length; i++) {
            all[i] = i < bands.length ? bands[i] : new PeqBandInfo(0, 0, 0, (byte) 0);
        }
        PeqUiDataStru stru = new PeqUiDataStru(all);
        stru.setMasterGain(masterGain);
        return stru;
    }

    private static PeqBandInfo band(float freq, float q, float gain) {
        // The second argument is a bandwidth made from Q as freq / q, so band(1000, 2, 6) passes
        // 500.
        return new PeqBandInfo(freq, freq / q, gain, (byte) 1);
    }

    private static Map<Rate, Double> rates(Rate... rates) {
        Map<Rate, Double> map = new EnumMap<>(Rate.class);
        for (Rate r : rates) {
            map.put(r, (double) r.getSampleRateValue());
        }
        return map;
    }

    private static double fixed(ByteBuffer buf) {
        // Turns a fixed-point int back into a double by dividing by 2^FRAC_BITS.
        return buf.getInt() / (double) (1 << NativePeq.FRAC_BITS);
    }

    /** |H(e^jw)| of the biquad b0, b1, b2, a1, a2. */
    private static double magnitude(double[] c, double w) {
        // Evaluates the numerator and the denominator at e^-jw as real and imaginary parts, with
        // a0 taken as 1; the ratio of their lengths is the gain.
        double nr = c[0] + c[1] * Math.cos(w) + c[2] * Math.cos(2 * w);
        double ni = -c[1] * Math.sin(w) - c[2] * Math.sin(2 * w);
        double dr = 1 + c[3] * Math.cos(w) + c[4] * Math.cos(2 * w);
        double di = -c[3] * Math.sin(w) - c[4] * Math.sin(2 * w);
        return Math.hypot(nr, ni) / Math.hypot(dr, di);
    }

    @Test
    public void peakingBandHasItsGainAtTheCentreAndUnityFarAway() {
        byte[] coef = NativePeq.getPeqCoef(rates(Rate.R48), ui(-4f, band(1000f, 2f, 6f)));
        ByteBuffer buf = ByteBuffer.wrap(coef).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, buf.get());
        assertEquals(Rate.R48.ordinal(), buf.get());
        assertEquals(1, buf.get());
        // The master gain of -4 dB is stored as a linear factor, 10^(-4/20) ≈ 0.631.
        assertEquals(Math.pow(10, -4 / 20.0), fixed(buf), 1e-6);
        double[] c = new double[5];
        for (int i = 0; i < 5; i++) {
            c[i] = fixed(buf);
        }
        // At 1000 Hz and 48 kHz, w = 2π·1000/48000 ≈ 0.131 rad; the biquad alone must give +6 dB
        // there and 0 dB at w = 0.
        assertEquals(6.0, 20 * Math.log10(magnitude(c, 2 * Math.PI * 1000 / 48000)), 0.01);
        assertEquals(0.0, 20 * Math.log10(magnitude(c, 0)), 0.01);
        // No bytes are left over: one rate and one enabled band make up the whole result.
        assertEquals(0, buf.remaining());
    }

    @Test
    public void eachRateGetsItsOwnBlockOfTheEnabledBandsInRateOrder() {
        // The middle band has flag 0, so only the 500 Hz and 8000 Hz bands go into each block.
        PeqUiDataStru stru = ui(0f, band(500f, 2f, 3f), new PeqBandInfo(800f, 400f, 9f, (byte) 0), band(8000f, 1f, -5f));
        byte[] coef = NativePeq.getPeqCoef(rates(Rate.R48, Rate.R441), stru);
        ByteBuffer buf = ByteBuffer.wrap(coef).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, buf.get());
        // Two header bytes, four for the master gain and five four-byte coefficients for each of
        // two bands give 46 bytes; with the count byte that is 93 in all.
        int blockSize = 2 + 4 + 2 * 5 * 4;
        assertEquals(1 + 2 * blockSize, coef.length);
        // R441's block comes first although R48 was listed first, so blocks follow the rate order,
        // not the order given.
        assertArrayEquals(new byte[]{(byte) Rate.R441.ordinal(), 2}, new byte[]{buf.get(1), buf.get(2)});
        assertArrayEquals(new byte[]{(byte) Rate.R48.ordinal(), 2}, new byte[]{buf.get(1 + blockSize), buf.get(2 + blockSize)});
        // the same band has other coefficients at another rate
        assertEquals(false, buf.getInt(1 + 6) == buf.getInt(1 + blockSize + 6));
    }

    @Test
    public void bandAtHalfTheSampleRateOrNoRateGivesNoCoefficients() {
        // The band sits at half of one of the given rates, so the whole result is null, even
        // though the other rate could take it.
        assertNull(NativePeq.getPeqCoef(rates(Rate.R441, Rate.R32), ui(0f, band(16000f, 2f, 3f))));
        // An empty rate map also yields null, not a bare count byte.
        assertNull(NativePeq.getPeqCoef(rates(), ui(0f, band(1000f, 2f, 3f))));
    }
}
