/*
 * Carries one EQ preset: an index, a calibration, a sample rate with the list of supported rates,
 * left and right gains, a band count and a list of IIR band parameters held as EQIDParam entries.
 * Every value is set and read through plain accessors with no checks. Nothing keeps bandCount in
 * step with the size of iirParams.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.LinkedList;

public class LorvevelEQPayload implements Serializable {
    public int getIndex() {
        return this.index;
    }
    public void setIndex(int index) {
        this.index = index;
    }

    public float getCalibration() {
        return this.calibration;
    }
    public void setCalibration(float calibration) {
        this.calibration = calibration;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Returns the stored array itself, or null until setAllSampleRates is called, so writes by
     * callers change this payload.
     */
    public int[] getAllSampleRates() {
        return this.allSampleRates;
    }
    public void setAllSampleRates(int[] sampleRateArray) {
        this.allSampleRates = sampleRateArray;
    }

    public float getLeftGain() {
        return this.leftGain;
    }
    public void setLeftGain(float leftGain) {
        this.leftGain = leftGain;
    }

    public float getRightGain() {
        return this.rightGain;
    }
    public void setRightGain(float rightGain) {
        this.rightGain = rightGain;
    }

    public float getBandCount() {
        return this.bandCount;
    }
    public void setBandCount(float bandCount) {
        this.bandCount = bandCount;
    }

    /**
     * Returns the live list, or null until setIirParams is called, so callers that add or remove
     * bands change this payload directly.
     */
    public LinkedList<EQIDParam> getIirParams() {
        return this.iirParams;
    }
    public void setIirParams(LinkedList<EQIDParam> iirParams) {
        this.iirParams = iirParams;
    }

    /**
     * Static nested, so entries can be built without a payload instance. Its fields are
     * package-private, so code in this package can set them without the setters.
     */
    public static class EQIDParam implements Serializable{
        public int getBandType() {
            return this.bandType;
        }
        public void setBandType(int bandType) {
            this.bandType = bandType;
        }

        public float getGainValue() {
            return this.gainValue;
        }
        public void setGainValue(float gainValue) {
            this.gainValue = gainValue;
        }

        public float getFrequency() {
            return this.frequency;
        }
        public void setFrequency(float frequency) {
            this.frequency = frequency;
        }

        public float getQValue() {
            return this.qValue;
        }
        public void setQValue(float qValue) {
            this.qValue = qValue;
        }

        @SerializedName("bandType")int bandType;
        @SerializedName("gainValue")float gainValue;
        @SerializedName("frequency")float frequency;
        @SerializedName("qValue")float qValue;
    }

    /**
     * Index starts at -1 and sampleRate at 44100; because the class has a no-argument constructor,
     * these initial values stay when Gson reads JSON that lacks the keys.
     */
    @SerializedName("index") private int index = -1;
    @SerializedName("calibration") private float calibration = 0.0f;
    @SerializedName("sampleRate") private int sampleRate = 44100;
    @SerializedName("leftGain") private float leftGain = 0.0f;
    @SerializedName("rightGain") private float rightGain = 0.0f;
    @SerializedName("bandCount") private float bandCount;
    @SerializedName("iirParams") private LinkedList<EQIDParam> iirParams;
    @SerializedName("allSampleRates") private int[] allSampleRates = null;
}
