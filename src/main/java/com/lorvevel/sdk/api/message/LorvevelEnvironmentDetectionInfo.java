/*
 * Holds one environment detection reading as values fixed at construction: a level, FF and FB
 * gains, and left and right stationary noise. The constructor turns a raw level number into
 * EnvironmentDetectionLevel and stores the rest as given. No setters exist, so the values stay as
 * built.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;

public class LorvevelEnvironmentDetectionInfo implements Serializable {
    /**
     * getValue matches the raw number the constructor switches on, from 0 for DISABLE to 4 for
     * LEVEL_4.
     */
    public enum EnvironmentDetectionLevel {
        DISABLE(0, "DISABLE"),
        LEVEL_1(1, "LEVEL_1"),
        LEVEL_2(2, "LEVEL_2"),
        LEVEL_3(3, "LEVEL_3"),
        LEVEL_4(4, "LEVEL_4");

        private int mValue;
        private String mName;

        EnvironmentDetectionLevel(int value, String name) {
            this.mValue = value;
            this.mName = name;
        }

        public int getValue() {
            return this.mValue;
        }

        public String getName() {
            return this.mName;
        }
    }

    public EnvironmentDetectionLevel getLevel() {
        return this.mLevel;
    }

    public double getFFGain() {
        return this.mFFGain;
    }

    public double getFBGain() {
        return this.mFBGain;
    }

    public int getLeftStationaryNoise() {
        return this.mLeftStationaryNoise;
    }

    public int getRightStationaryNoise() {
        return this.mRightStationaryNoise;
    }

    private EnvironmentDetectionLevel mLevel;
    private double mFFGain;
    private double mFBGain;
    private int mLeftStationaryNoise;
    private int mRightStationaryNoise;

    /**
     * Levels 0 to 4 map to their constants. Any other number, such as 5 or -1, falls back to
     * DISABLE, so getLevel cannot tell a disabled reading from an out-of-range one.
     */
    public LorvevelEnvironmentDetectionInfo(int level, double ffGain, double fbGain, int leftStationaryNoise, int rightStationaryNoise) {
        switch (level) {
            case 0x00:
                this.mLevel = EnvironmentDetectionLevel.DISABLE;
                break;
            case 0x01:
                this.mLevel = EnvironmentDetectionLevel.LEVEL_1;
                break;
            case 0x02:
                this.mLevel = EnvironmentDetectionLevel.LEVEL_2;
                break;
            case 0x03:
                this.mLevel = EnvironmentDetectionLevel.LEVEL_3;
                break;
            case 0x04:
                this.mLevel = EnvironmentDetectionLevel.LEVEL_4;
                break;
            default:
                this.mLevel = EnvironmentDetectionLevel.DISABLE;
                break;
        }

        this.mFFGain = ffGain;
        this.mFBGain = fbGain;
        this.mLeftStationaryNoise = leftStationaryNoise;
        this.mRightStationaryNoise = rightStationaryNoise;
    }
}
