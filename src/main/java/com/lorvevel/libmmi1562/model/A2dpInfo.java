/*
 * Decodes a 19-byte A2DP status response into codec, latency, bit-pool and bit-rate fields, and
 * formats them as a one-line report. The constructor parses once. The getters and getReport only
 * read the stored fields, and getCodecType and getReport resolve the codec byte through CodecType.
 */
package com.lorvevel.libmmi1562.model;

import com.lorvevel.libmmi1562.constant.CodecType;

public class A2dpInfo {
    short Status;
    byte PreferredRate;
    long Latency;
    byte CodecTypeValue;
    short MinBitPool;
    short MaxBitPool;
    long BitRate;

    public A2dpInfo(byte[] response) {
        // Any other length sets Status to -1 and leaves every other field zero. getReport still
        // runs in that case and prints "Preferred_Rate: error" and Codec_Type SBC, because a zero
        // codec byte maps to SBC.
        if (response.length != 19) {
            Status = -1;
        }
        else {
            // Bytes 0 to 5 are not read. Single-byte fields from offset 6 are widened as unsigned,
            // so 0xFF becomes 255, not -1.
            Status = getShortValue(response[6]);
            PreferredRate = response[7];
            // Latency and bit rate are four-byte little-endian unsigned values: the bytes 0x10
            // 0x27 0x00 0x00 give 0x2710, which is 10000.
            Latency = getLongValue(response[8], response[9], response[10], response[11]);
            CodecTypeValue = response[12];
            MinBitPool = getShortValue(response[13]);
            MaxBitPool = getShortValue(response[14]);
            BitRate = getLongValue(response[15], response[16], response[17], response[18]);
        }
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

        if (PreferredRate == 0) {
            ret += "Preferred_Rate: error";
        }
        else {
            ret += "Preferred_Rate: " + PreferredRate + "M";
        }

        ret += ", Latency: " + Latency;
        ret += ", Codec_Type: " + CodecType.getCodecType(CodecTypeValue).getName();
        // A bit pool equal to 255 prints as unknown.
        ret += ", Min_Bit_Pool: " + (MinBitPool == getUnknownShortValue() ? "unknown" : MinBitPool);
        ret += ", Max_Bit_Pool: " + (MaxBitPool == getUnknownShortValue() ? "unknown" : MaxBitPool);
        ret += ", Bit_Rate: " + (BitRate == getUnknownLongValue() ? "unknown" : BitRate);

        return ret;
    }

    /**
     * Builds 0xFFFFFFFF, which is 4294967295, the all-ones four-byte value that getReport shows as
     * unknown. The last shift uses a long so the top byte adds a positive amount.
     */
    private long getUnknownLongValue() {
        long rtn = 0x0000000;

        rtn += 0xFF;
        rtn += 0xFF << 8;
        rtn += 0xFF << 16;
        rtn += 0xFFL << 24;

        return rtn;
    }

    private short getUnknownShortValue() {
        short rtn = 0x0000;

        rtn += 0xFF;

        return rtn;
    }

    private long getLongValue(byte b1, byte b2, byte b3, byte b4) {
        long rtn = 0x00000000;

        rtn += (b1 & 0xFF);
        rtn += (b2 & 0xFF) << 8;
        rtn += (b3 & 0xFF) << 16;
        // b4 is masked to a long so the 24-bit shift cannot produce a negative int: 0xFF here adds
        // 0xFF000000 as a positive long.
        rtn += (b4 & 0xFFL) << 24;

        return rtn;
    }

    private short getShortValue(byte llb) {
        short rtn = 0x00;
        // Masking keeps the byte unsigned, giving a range of 0 to 255.
        rtn += ((short) llb & 0xFF);

        return rtn;
    }
}
