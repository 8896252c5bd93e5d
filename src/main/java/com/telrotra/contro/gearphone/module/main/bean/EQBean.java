/*
 * Holds one equalizer point (a slider value, a gain, a centre frequency as a float and as text,
 * and a Q value) so it can be passed between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor must use the same field order: three floats, one string, then one float.
 */
package com.telrotra.contro.gearphone.module.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EQBean implements Parcelable {
    private float sbValues;//EQ的进度条值
    private float gainValues;//某个点的增益值
    private float freqValues;//中心频率
    private String freqStr;//中心频率
    private float qValues;

    public float getSbValues() {
        return sbValues;
    }

    public void setSbValues(float sbValues) {
        this.sbValues = sbValues;
    }

    public float getGainValues() {
        return gainValues;
    }

    public void setGainValues(float gainValues) {
        this.gainValues = gainValues;
    }

    public float getFreqValues() {
        return freqValues;
    }

    public void setFreqValues(float freqValues) {
        this.freqValues = freqValues;
    }

    public String getFreqStr() {
        return freqStr;
    }

    public void setFreqStr(String freqStr) {
        this.freqStr = freqStr;
    }

    public float getqValues() {
        return qValues;
    }

    public void setqValues(float qValues) {
        this.qValues = qValues;
    }

    /**
     * Sets all five fields directly, with no range checks and no conversion between freqValues and
     * freqStr.
     */
    public EQBean(float sbValues, float gainValues, float freqValues, String freqStr, float qValues) {
        this.sbValues = sbValues;
        this.gainValues = gainValues;
        this.freqValues = freqValues;
        this.freqStr = freqStr;
        this.qValues = qValues;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors or other special objects are flattened into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly, or every
        // field after the first mismatch is read with the wrong value.
        dest.writeFloat(this.sbValues);
        dest.writeFloat(this.gainValues);
        dest.writeFloat(this.freqValues);
        dest.writeString(this.freqStr);
        dest.writeFloat(this.qValues);
    }

    protected EQBean(Parcel in) {
        this.sbValues = in.readFloat();
        this.gainValues = in.readFloat();
        this.freqValues = in.readFloat();
        this.freqStr = in.readString();
        this.qValues = in.readFloat();
    }

    /**
     * Android uses CREATOR to rebuild the object through the Parcel constructor, and to size
     * arrays of it.
     */
    public static final Creator<EQBean> CREATOR = new Creator<EQBean>() {
        @Override
        public EQBean createFromParcel(Parcel source) {
            return new EQBean(source);
        }

        @Override
        public EQBean[] newArray(int size) {
            return new EQBean[size];
        }
    };
}
