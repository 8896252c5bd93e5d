/*
 * Holds one environment detection result: a level, the FF and FB gains as doubles, and a
 * stationary-noise value for the agent and one for the partner. The constructor sets every field
 * and nothing changes them afterwards.
 */
package com.lorvevel.libanc.model;

public class EnvironmentDetectionInfo {
    private int mLevel;
    private double mFFGain;
    private double mFBGain;
    private int mAgentStationaryNoise;
    private int mPartnerStationaryNoise;

    /**
     * Values are stored exactly as passed, with no range or sign checks.
     */
    public EnvironmentDetectionInfo(int level, double FF_gain, double FB_gain,
                                    int agent_stationary_noise, int partner_stationary_noise) {
        this.mLevel = level;
        this.mFFGain = FF_gain;
        this.mFBGain = FB_gain;
        this.mAgentStationaryNoise = agent_stationary_noise;
        this.mPartnerStationaryNoise = partner_stationary_noise;
    }

    public int getLevel() {
        return mLevel;
    }

    public double getFFGain() {
        return mFFGain;
    }

    public double getFBGain() {
        return mFBGain;
    }

    public int getAgentStationaryNoise() {
        return mAgentStationaryNoise;
    }

    public int getPartnerStationaryNoise() {
        return mPartnerStationaryNoise;
    }
}
