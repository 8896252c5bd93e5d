/*
 * Holds five values (the floats sbValues, gainValues, freqValues and qValues, plus the string
 * freqStr) that Android can pass between components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, and CREATOR rebuilds instances through
 * that constructor.
 */
package com.ixreno.contro.gearphone.module.main.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EQBean implements Parcelable {
    private float sbValues;
    private float gainValues;
    private float freqValues;
    private String freqStr;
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
     * Sets all five fields directly; nothing here ties freqStr to freqValues, so the text and the
     * number can differ.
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
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the format: three floats, the string, then qValues. The Parcel
        // constructor reads in exactly this order, so reordering either side misaligns every later
        // field.
        dest.writeFloat(this.sbValues);
        dest.writeFloat(this.gainValues);
        dest.writeFloat(this.freqValues);
        // A null freqStr is written and then read back as null.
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
     * The Parcelable contract requires a public static final field named CREATOR, which Android
     * uses to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<EQBean> CREATOR = new Parcelable.Creator<EQBean>() {
        @Override
        public EQBean createFromParcel(Parcel source) {
            return new EQBean(source);
        }

        @Override
        public EQBean[] newArray(int size) {
            // Returns an array whose slots are all null.
            return new EQBean[size];
        }
    };
}
