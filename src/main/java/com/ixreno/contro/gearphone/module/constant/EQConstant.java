/*
 * Fixed eight-entry lists for an eight-band equalizer: band labels with matching frequencies in
 * freqList, a second frequency list, and per-band defaults for Q, gain and seek-bar value.
 */
package com.ixreno.contro.gearphone.module.constant;

import java.util.Arrays;
import java.util.List;

public class EQConstant {
    public static final List<Float> freqList101 = Arrays.asList(16f, 32f, 64f, 125f, 250f, 500f, 1000f, 2000f);
    public static final List<String> freqListStr = Arrays.asList("50", "125", "500", "1k", "3k", "5k", "8k", "16k");
    public static final List<Float> freqList = Arrays.asList(50f, 125f, 500f, 1000f, 3000f, 5000f, 8000f, 16000f);
    public static final List<Float> qList = Arrays.asList(2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f);
    public static final List<Float> gainList = Arrays.asList(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
    /**
     * 12 is the offset EqSelfListAdapter subtracts before showing a bar value, so a bar at 12
     * reads 0.
     */
    public static final List<Float> sbDefaultList = Arrays.asList(12f, 12f, 12f, 12f, 12f, 12f, 12f, 12f);
}
