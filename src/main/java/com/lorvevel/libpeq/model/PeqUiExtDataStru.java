/*
 * Holds extended PEQ UI settings and serializes them into a byte array with getRaw. Every field
 * starts at -1 to mark it as unset. Master gain is kept as an integer count of hundredths, and
 * that integer is the value getRaw writes.
 */
package com.lorvevel.libpeq.model;

import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;

public class PeqUiExtDataStru {
    private int CategoryID = -1;
    private int PayloadID = -1;
    private int SampleRate = -1;
    private short BandCount = -1;
    private int MasterGain = -1;

    public PeqUiExtDataStru() {
    }

    public int getCategoryID() {
        return CategoryID;
    }

    public void setCategoryID(int categoryID) {
        this.CategoryID = categoryID;
    }

    public int getPayloadID() {
        return PayloadID;
    }

    public void setPayloadID(int payloadID) {
        this.PayloadID = payloadID;
    }

    public int getSampleRate() {
        return SampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.SampleRate = sampleRate;
    }

    public short getBandCount() {
        return BandCount;
    }

    public void setBandCount(short band_count) {
        this.BandCount = band_count;
    }

    /**
     * Converts hundredths back to a double, so the unset default of -1 reads as -0.01.
     */
    public double getMasterGain() {
        return (this.MasterGain / 100.0);
    }

    /**
     * Multiplies by 100 and truncates toward zero: 1.5 stores 150, while 1.239 stores 123 and
     * reads back as 1.23.
     */
    public void setMasterGain(double master_gain) {
        this.MasterGain = (int) (master_gain * 100);
    }

    /**
     * Appends the fields in a fixed order: category, payload, sample rate, band count, master
     * gain. Band count goes through the short converter and the other fields through the int
     * converter, and the list of boxed bytes is then copied into a plain byte array.
     */
    public byte[] getRaw() {
        List<Byte> rawByteList = new ArrayList<Byte>();

        byte[] CategoryIDBytes = Converter.intToByteArray(CategoryID);
        for (byte Byte : CategoryIDBytes) {
            rawByteList.add(Byte);
        }

        byte[] PayloadIDBytes = Converter.intToByteArray(PayloadID);
        for (byte Byte : PayloadIDBytes) {
            rawByteList.add(Byte);
        }

        byte[] SampleRateBytes = Converter.intToByteArray(SampleRate);
        for (byte Byte : SampleRateBytes) {
            rawByteList.add(Byte);
        }

        byte[] BandCountBytes = Converter.shortToBytes(BandCount);
        for (byte Byte : BandCountBytes) {
            rawByteList.add(Byte);
        }

        byte[] MasterGainBytes = Converter.intToByteArray(MasterGain);
        for (byte Byte : MasterGainBytes) {
            rawByteList.add(Byte);
        }

        byte[] result = new byte[rawByteList.size()];
        for (int i = 0; i < rawByteList.size(); i++) {
            result[i] = rawByteList.get(i);
        }
        return result;
    }
}
