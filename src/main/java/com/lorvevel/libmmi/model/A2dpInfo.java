/*
 * Decodes a fixed 19-byte A2DP stream status packet into its fields and formats them as a one-line
 * report. The constructor reads from index 6 onward through the private byte helpers, which treat
 * bytes as unsigned and build four-byte values low byte first. getReport then prints "error" or
 * "unknown" in place of values that carry no data.
 */
package com.lorvevel.libmmi.model;

import com.lorvevel.libmmi.constant.CodecType;

public class A2dpInfo {
    short Status; /* bt_sink_srv_a2dp_stream_status_t */
    byte PreferredRate;
    long Latency;
    byte CodecTypeValue; /* bt_sink_srv_codec_type_t / CodecType */
    short MinBitPool;
    short MaxBitPool;
    long BitRate; // 4B bit rate

    public A2dpInfo(byte[] bytes) {
        // A packet of any other length leaves every field but Status at zero. Since getShortValue
        // only yields 0 to 255, the -1 marks a rejected packet.
        if (bytes.length != 19) {
            Status = -1; /* bt_sink_srv_a2dp_stream_status_t */
            return;
        }

        Status = getShortValue(bytes[6]); /* bt_sink_srv_a2dp_stream_status_t */
        PreferredRate = bytes[7];
        Latency = getLongValue(bytes[8], bytes[9], bytes[10], bytes[11]);
        CodecTypeValue = bytes[12]; /* bt_sink_srv_codec_type_t */
        MinBitPool = getShortValue(bytes[13]);
        MaxBitPool = getShortValue(bytes[14]);
        BitRate = getLongValue(bytes[15], bytes[16], bytes[17], bytes[18]);
    }

    public short getStatus() {
        return Status;
    }

    public byte getPreferredRate() {
        return PreferredRate;
    }

    public long getLatency() {
        return Latency;
    }

    public CodecType getCodecType() {
        return CodecType.getCodecType(CodecTypeValue);
    }

    public short getMinBitPool() {
        return MinBitPool;
    }

    public short getMaxBitPool() {
        return MaxBitPool;
    }

    public long getBitRate() {
        return BitRate;
    }

    public String getReport() {
        String ret = "";

        // A preferred rate of 0 prints as error; otherwise the raw byte is printed with an M
        // suffix, so 3 gives "Preferred_Rate: 3M".
        if(PreferredRate == 0) {
            ret += "Preferred_Rate: error";
        } else {
            ret += "Preferred_Rate: " + PreferredRate + "M";
        }

        ret += ", Latency: " + Latency; /* unit: ms */
        ret += ", Codec_Type: " + CodecType.getCodecType(CodecTypeValue).getName(); /* bt_sink_srv_codec_type_t */

        if(MinBitPool == getUnknownShortValue()) {  // 0x00ff indicates no info about this field
            ret += ", Min_Bit_Pool: " + "unknown";
        } else {
            ret += ", Min_Bit_Pool: " + MinBitPool;
        }

        if(MaxBitPool == getUnknownShortValue()) {  // 0x00ff indicates no info about this field
            ret += ", Max_Bit_Pool: " + "unknown";
        } else {
            ret += ", Max_Bit_Pool: " + MaxBitPool;
        }

        if(BitRate == getUnknownLongValue()) {  // 0xffffffff indicates no info about this field
            ret += ", Bit_Rate: " + "unknown";
        } else {
            ret += ", Bit_Rate: " + BitRate;
        }

        return ret;
    }

    /**
     * Builds 0xFFFFFFFF, that is 4294967295, the same value getLongValue returns for four 0xFF
     * bytes.
     */
    private long getUnknownLongValue() {
        long rtn = 0;
        rtn += (255 & 0xff);
        rtn += (255 & 0xff) << 8;
        rtn += (255 & 0xff) << 16;
        rtn += (255L & 0xff) << 24;
        return rtn;
    }

    private short getUnknownShortValue() {
        short rtn = 0;
        rtn += (255 & 0xff);
        return rtn;
    }

    /**
     * Reads four bytes as an unsigned little-endian 32-bit value. The top byte is masked as a long
     * so that shifting it by 24 cannot make the sum negative. Example: 0x10, 0x27, 0x00, 0x00
     * gives 10000.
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
