/*
 * Carries ANC settings between the app and a device: a filter index, several gains, a mode, a save
 * flag and raw ANC bytes. queryGain ties filter numbers to the two stored gains through the
 * ordinals of UI_ANC_FILTER.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelAncSettings implements Serializable {
    /**
     * Ordinals are the filter numbers queryGain compares against: OFF 0, ANC1 1, ANC2 2, ANC3 3,
     * PassThrough1 to PassThrough3 4 to 6, ANC4 7. Reordering or inserting constants changes which
     * gain each number gets.
     */
    public enum UI_ANC_FILTER {
        OFF,
        ANC1,
        ANC2,
        ANC3,
        PassThrough1,
        PassThrough2,
        PassThrough3,
        ANC4,
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public void setAncMode(int mode) {
        this.ancMode = mode;
    }

    public int getFilter() {
        return this.filter;
    }

    public double getGain() {
        return this.gain;
    }

    public int getAncMode() {
        return this.ancMode;
    }

    public void setAncGain(double gain) {
        this.ancGain = gain;
    }

    public double getAncGain() {
        return this.ancGain;
    }

    public void setPassthruGain(double gain) {
        this.passthruGain = gain;
    }

    public double getPassthruGain() {
        return this.passthruGain;
    }

    public void setAncPassthruFilter(int filter){
        this.lorvevelFilterIndex = filter;
    }

    public int getAncPassthruFilter() {
        return this.lorvevelFilterIndex;
    }

    public void setSaveOrNot(boolean isSave){
        this.saveOrNot = isSave;
    }

    public boolean getSaveOrNot() {
        return this.saveOrNot;
    }

    /**
     * Keeps the caller's array itself, so later writes to that array show through getAncData.
     */
    public void setAncData(byte[] data) {
            this.ancData = data;
    }

    public byte[] getAncData() {
        return this.ancData;
    }

    /**
     * Chooses by the filter argument, not the stored filter field. For example, 1, 2, 3 or 7
     * return ancGain; 4, 5 or 6 return passthruGain; 0 or any other value returns 0.
     */
    public double queryGain(int filter) {
        double gain = 0;

        if (filter == UI_ANC_FILTER.ANC1.ordinal() || filter == UI_ANC_FILTER.ANC2.ordinal()
                || filter == UI_ANC_FILTER.ANC3.ordinal() || filter == UI_ANC_FILTER.ANC4.ordinal()) {
            gain = this.ancGain;
        }
        else if (filter == UI_ANC_FILTER.PassThrough1.ordinal() || filter == UI_ANC_FILTER.PassThrough2.ordinal()
                || filter == UI_ANC_FILTER.PassThrough3.ordinal()) {
            gain = this.passthruGain;
        }

        return gain;
    }

    @SerializedName("filter")private int filter;
    @SerializedName("gain")private double gain;
    @SerializedName("ancMode")private int ancMode = 0;

    private double ancGain;
    private double passthruGain;

    private int lorvevelFilterIndex;
    private boolean saveOrNot;
    private byte[] ancData;
}
