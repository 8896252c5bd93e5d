/*
 * Decodes a fixed 31-byte status packet into the fields returned by the getters. The constructor
 * walks the payload from index 6. It keeps some bytes as signed raw values, decodes others as
 * unsigned single bytes, and assembles the counters as four-byte little-endian numbers.
 */
package com.lorvevel.libmmi.model;

public class AntennaInfo {

    short Status;
    byte  Rssi;
    byte  PhoneRssi;
    long  IfpErrCnt;
    long  AclErrCnt;
    long  AudioPktNum;  // lost pkt number: audio_lost_pkt_num + ignored_lost_pkt_num
    long  DspLostCnt;
    byte  AagcRssi;
    byte  PhoneAagcRssi;
    short AagcGain;
    short PhoneAagcGain;

    public AntennaInfo(byte[] bytes) {
        // A packet of any other length sets Status to -1, which the unsigned decoding of byte 6
        // cannot produce, and leaves every other field at zero.
        if(bytes.length != 31) {
            Status = -1;
            return;
        }

        Status = getShortValue(bytes[6]);
        // The RSSI bytes are stored as signed Java bytes, so 0xC4 reads as -60. The gain bytes go
        // through getShortValue instead, so the same byte would read as 196.
        Rssi = bytes[7];
        PhoneRssi = bytes[8];
        IfpErrCnt = getLongValue(bytes[9], bytes[10], bytes[11], bytes[12]);
        AclErrCnt = getLongValue(bytes[13], bytes[14], bytes[15], bytes[16]);
        AudioPktNum = getLongValue(bytes[17], bytes[18], bytes[19], bytes[20]); // lost pkt number: audio_lost_pkt_num + ignored_lost_pkt_num
        DspLostCnt = getLongValue(bytes[21], bytes[22], bytes[23], bytes[24]);
        AagcRssi = bytes[25];
        PhoneAagcRssi = bytes[26];
        AagcGain = getShortValue(bytes[27]);
        PhoneAagcGain = getShortValue(bytes[28]);
    }

    public short getStatus() {
        return Status;
    }

    public byte getRssi() {
        return Rssi;
    }

    public byte getPhoneRssi() {
        return PhoneRssi;
    }

    public long getIfpErrCnt() { return IfpErrCnt; }

    public long getAclErrCnt() {
        return AclErrCnt;
    }

    public long getAudioPktNum() {  // lost pkt number: audio_lost_pkt_num + ignored_lost_pkt_num
        return AudioPktNum;
    }

    public long getDspLostCnt() {
        return DspLostCnt;
    }

    public byte getAagcRssi() {
        return AagcRssi;
    }

    public byte getPhoneAagcRssi() {
        return PhoneAagcRssi;
    }

    public short getAagcGain() {
        return AagcGain;
    }

    public short getPhoneAagcGain() {
        return PhoneAagcGain;
    }

    /**
     * Assembles an unsigned little-endian 32-bit count. The last byte uses a long mask so that
     * counts of 0x80000000 and above stay positive.
     */
    private long getLongValue(byte b0, byte b1, byte b2, byte b3) {
        long rtn = 0;

        rtn += (b0 & 0xff);
        rtn += (b1 & 0xff) << 8;
        rtn += (b2 & 0xff) << 16;
        rtn += (b3 & 0xffL) << 24;

        return rtn;
    }

    private int getIntValue(byte b0, byte b1) {
        int rtn = 0;

        rtn += (b0 & 0xff);
        rtn += (b1 & 0xff) << 8;

        return rtn;
    }

    private short getShortValue(byte b0) {
        short rtn = 0;

        rtn += (b0 & 0xff);

        return rtn;
    }

}
