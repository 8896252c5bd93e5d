/*
 * Collects device settings from several reply packets into one process-wide instance and renders
 * them as a sectioned text report. Callers pass each packet body to its parse method, or set the
 * two enable flags directly, and then call getReport. Fields not yet filled print as zero,
 * Disabled or UNKNOWN. Each parse method catches any exception, logs it and returns false, so a
 * short body reports failure instead of throwing.
 */
package com.lorvevel.libmmi.model;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.constant.AACBitRate;
import com.lorvevel.libmmi.constant.AACType;
import com.lorvevel.libutils.Converter;

public class FieldTrialRelatedNV {
    /**
     * Created eagerly when the class loads. The private constructor leaves getInst as the only way
     * to reach it, so every caller shares the same field values.
     */
    private static FieldTrialRelatedNV gSingletonInstance = new FieldTrialRelatedNV();

    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private FieldTrialRelatedNV(){
    }

    public static FieldTrialRelatedNV getInst() {
        return gSingletonInstance;
    }

    // basic hardware functions
    boolean IsAACEnabled;
    boolean Is3MEnabled;

    // AAC and SBC Settings
    short   AAC_type;
    long    AAC_bit_rate;
    short   SBC_min_bit_pool;
    short   SBC_max_bit_pool;

    // A2DP Latency
    int   A2dpSinkLatency;
    int   A2dpExtendedSinkLatency;
    int   A2dpGameModeSinkLatency;
    int   A2dpExtendedGameModeSinkLatency;
    int   A2dpVendorCodecSinkLatency;
    int   A2dpExtendedVendorCodecSinkLatency;
    int   A2dpVendorCodecGameModeSinkLatency;
    int   A2dpExtendedVendorCodecGameModeSinkLatency;
    int   A2dpSpeakerLatency;
    int   A2dpExtendedSpeakerLatency;

    public void setIsAACEnabled(boolean isEnabled){
        IsAACEnabled = isEnabled;
    }

    /**
     * Reads the type from body[8] and a four-byte little-endian bit rate from body[9] to body[12].
     * Java evaluates the idx++ arguments left to right, so the bytes arrive in that order.
     */
    public boolean parseAACSettingPacket(byte[] body){
        boolean ret = false;

        final int offset = 8;
        int idx = 0;

        try {
            AAC_type        = getShortValue(body[idx++ + offset]);
            AAC_bit_rate    = getLongValue(body[idx++ + offset], body[idx++ + offset], body[idx++ + offset], body[idx++ + offset]);
            ret = true;
        }catch(Exception e){
            // If the body holds 9 to 12 bytes, AAC_type already has the new value when the read
            // fails, while AAC_bit_rate keeps its old one.
            gLogger.e(e);
        }
        return ret;
    }

    /**
     * Needs at least ten bytes: the minimum bitpool comes from body[8] and the maximum from
     * body[9], each read as an unsigned value from 0 to 255.
     */
    public boolean parseSBCSettingPacket(byte[] body){
        boolean ret = false;

        final int offset = 8;
        int idx = 0;

        try {
            SBC_min_bit_pool        = getShortValue(body[idx++ + offset]);
            SBC_max_bit_pool        = getShortValue(body[idx++ + offset]);
            ret = true;
        }catch(Exception e){
            gLogger.e(e);
        }
        return ret;
    }

    public void setIs3MEnabled(boolean IsEnabled){
        Is3MEnabled = IsEnabled;
    }

    public boolean parseA2dpSinkLatencyPacket(byte[] body){
        boolean ret = false;

        // The latency block starts one byte later than the AAC and SBC payloads. Its ten two-byte
        // values fill body[9] to body[28], so the body needs at least 29 bytes.
        final int offset = 9;
        int idx = 0;

        try {
            // two bytes per value, the later byte passed first
            A2dpSinkLatency =  Converter.bytesToU16(body[idx + 1 + offset], body[idx + offset]);
            idx += 2;
            A2dpExtendedSinkLatency = Converter.bytesToU16(body[idx + 1 + offset], body[idx + offset]);
            idx += 2;
            A2dpGameModeSinkLatency =  Converter.bytesToU16(body[idx + 1 + offset], body[idx + offset]);
            idx += 2;
            A2dpExtendedGameModeSinkLatency = Converter.bytesToU16(body[idx + 1 + offset], body[idx + offset]);
            idx += 2;
            A2dpVendorCodecSinkLatency =  Converter.bytesToU16(body[idx + 1 + offset], body[idx + offset]);
            idx += 2;
            A2dpExtendedVendorCodecSinkLatency = Converter.bytesToU16(body[idx + 1 + offset], body[idx + offset]);
            idx += 2;
            A2dpVendorCodecGameModeSinkLatency =  Converter.bytesToU16(body[idx + 1 + offset], body[idx + offset]);
            idx += 2;
            A2dpExtendedVendorCodecGameModeSinkLatency = Converter.bytesToU16(body[idx + 1 + offset], body[idx + offset]);
            idx += 2;
            A2dpSpeakerLatency =  Converter.bytesToU16(body[idx + 1 + offset], body[idx + offset]);
            idx += 2;
            A2dpExtendedSpeakerLatency = Converter.bytesToU16(body[idx + 1 + offset], body[idx + offset]);

            ret = true;
        }catch(Exception e){
            // Values decoded before the out-of-range index stay updated, so a truncated body
            // leaves a mix of new and old latencies while the method returns false.
            gLogger.e(e);
        }


        return ret;
    }

    /**
     * Each latency line prints a value and its extended counterpart as "a ~ b", for example
     * "-Normal Mode(ms)= 120 ~ 200". AAC codes outside the known sets print UNKNOWN.
     */
    public String getReport(){
        String ret = "";
        ret += "[Basic]\n";
        ret += "-AAC= " + (IsAACEnabled?"Enabled":"Disabled") + "\n";
        ret += "-3M= " + (Is3MEnabled==false?"Disabled":"Enabled") + "\n";
        ret += "\n";
        ret += "[AAC_SBC_Settings]\n";
        ret += "-AAC Type= " + AACType.getAACType(AAC_type).getName() + "\n";
        ret += "-AAC Bit Rate= " + AACBitRate.getAACBitRate(AAC_bit_rate).getName() + "\n";
        ret += "-SBC Min bitpool= " + SBC_min_bit_pool + "\n";
        ret += "-SBC Max bitpool= " + SBC_max_bit_pool + "\n";
        ret += "\n";
        ret += "[A2DP_Latency]\n";
        ret += "-Normal Mode(ms)= " + A2dpSinkLatency + " ~ " + A2dpExtendedSinkLatency + "\n";
        ret += "-Gaming Mode(ms)= " + A2dpGameModeSinkLatency + " ~ " + A2dpExtendedGameModeSinkLatency + "\n";
        ret += "-Vendor Normal Mode(ms)= " + A2dpVendorCodecSinkLatency + " ~ " + A2dpExtendedVendorCodecSinkLatency + "\n";
        ret += "-Vendor Gaming Mode(ms)= " + A2dpVendorCodecGameModeSinkLatency + " ~ " + A2dpExtendedVendorCodecGameModeSinkLatency + "\n";
        ret += "-Speaker Mode(ms)= " + A2dpSpeakerLatency + " ~ " + A2dpExtendedSpeakerLatency;
        return ret;
    }

    /**
     * Bytes 0x00, 0x00, 0x05, 0x00 give 0x50000, which the report shows as 320 kpbs.
     */
    private long getLongValue(byte b0, byte b1, byte b2, byte b3) {
        long rtn = 0;

        rtn += (b0 & 0xff);
        rtn += (b1 & 0xff) << 8;
        rtn += (b2 & 0xff) << 16;
        rtn += (b3 & 0xffL) << 24;

        return rtn;
    }

    private short getShortValue(byte b0) {
        short rtn = 0;

        rtn += (b0 & 0xff);

        return rtn;
    }
}
