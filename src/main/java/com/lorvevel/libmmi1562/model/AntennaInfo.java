/*
 * Decodes an antenna diagnostic response, and its length selects how much is parsed. A 29- or
 * 31-byte response yields the base RSSI, error and gain fields, 81 bytes add the level-1 counters
 * and channel maps, and 89 bytes also add two level-2 data counters. DebugInfoLevel records which
 * tier was filled, so callers should check it and Status before reading the extended getters. All
 * parsing happens in the constructor; the getters only return stored fields, and the channel-map
 * getters join ten entries into comma-separated text.
 */
package com.lorvevel.libmmi1562.model;

public class AntennaInfo {
    /**
     * Stays 0 for rejected lengths and for 29- or 31-byte responses.
     */
    int DebugInfoLevel;

    short Status;
    /**
     * The RSSI bytes are kept signed as received, while the gains are widened as unsigned.
     */
    byte Rssi;
    byte PhoneRssi;
    long IfpErrCnt;
    long AclErrCnt;
    long AudioPktNum;
    long DspLostCnt;
    byte AagcRssi;
    byte PhoneAagcRssi;
    short AagcGain;
    short PhoneAagcGain;

    // debug info level 1 items
    long SyncStartCnt;
    long RecoveryCnt;
    long DropRecoveryCnt;
    long DspEmptyCnt;
    long DspOutOfSyncCnt;
    long DspSeqLossWaitCnt;
    long PiconetClock;
    int LowHeapDropCnt;
    int FullBufferDropCnt;
    /**
     * Both maps are allocated with ten entries in the constructor even when the response is
     * rejected, so the string getters always have entries to print.
     */
    short[] RemoteChMap;
    short[] LocalChMap;

    // debug info level 2 items
    long AclDataCnt;
    long IfpDataCnt;

    public AntennaInfo(byte[] response) {
        DebugInfoLevel = 0;
        RemoteChMap = new short[10];
        LocalChMap = new short[10];
        // Lengths other than 29, 31, 81 or 89 set Status to -1, leaving all counters zero and both
        // maps filled with zeros.
        if (response.length != 29 && response.length != 31 && response.length != 81 && response.length != 89) {
            Status = -1;
        }
        else {
            // Offsets 0 to 5 are skipped and the base fields occupy 6 to 28; in a 31-byte
            // response, bytes 29 and 30 are not read.
            Status = getShortValue(response[6]);
            Rssi = response[7];
            PhoneRssi = response[8];
            IfpErrCnt = getLongValue(response[9], response[10], response[11], response[12]);
            AclErrCnt = getLongValue(response[13], response[14], response[15], response[16]);
            AudioPktNum = getLongValue(response[17], response[18], response[19], response[20]);
            DspLostCnt = getLongValue(response[21], response[22], response[23], response[24]);
            AagcRssi = response[25];
            PhoneAagcRssi = response[26];
            AagcGain = getShortValue(response[27]);
            PhoneAagcGain = getShortValue(response[28]);

            // Among the accepted lengths, only 81 and 89 pass this check, so the level-1 fields
            // can safely read bytes 29 to 80.
            if (response.length > 31) {
                DebugInfoLevel = 1;
                SyncStartCnt = getLongValue(response[29], response[30], response[31], response[32]);
                RecoveryCnt = getLongValue(response[33], response[34], response[35], response[36]);
                DropRecoveryCnt = getLongValue(response[37], response[38], response[39], response[40]);
                DspEmptyCnt = getLongValue(response[41], response[42], response[43], response[44]);
                DspOutOfSyncCnt = getLongValue(response[45], response[46], response[47], response[48]);
                DspSeqLossWaitCnt = getLongValue(response[49], response[50], response[51], response[52]);
                PiconetClock = getLongValue(response[53], response[54], response[55], response[56]);
                // Two-byte little-endian counts in the range 0 to 65535.
                LowHeapDropCnt = getIntValue(response[57], response[58]);
                FullBufferDropCnt = getIntValue(response[59], response[60]);

                // The remote map comes from bytes 61 to 70 and the local map from bytes 71 to 80,
                // each byte read as unsigned.
                for (int i=0; i<10; i++) {
                    RemoteChMap[i] = getShortValue(response[61 + i]);
                    LocalChMap[i] = getShortValue(response[71 + i]);
                }
            }

            // Only the 89-byte response reaches this point. It overwrites level 1 with 2 and reads
            // two four-byte counters at offsets 81 and 85.
            if (response.length > 81) {
                DebugInfoLevel = 2;
                int remaining = 81;
                AclDataCnt = getLongValue(response[remaining], response[remaining+1], response[remaining+2], response[remaining+3]);
                remaining = 85;
                IfpDataCnt = getLongValue(response[remaining], response[remaining+1], response[remaining+2], response[remaining+3]);
            }
        }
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

    public long getIfpErrCnt() {
        return IfpErrCnt;
    }

    public long getAclErrCnt() {
        return AclErrCnt;
    }

    public long getAudioPktNum() {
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

    public int getDebugInfoLevel() {
        return DebugInfoLevel;
    }

    public long getSyncStartCnt() {
        return SyncStartCnt;
    }

    public long getRecoveryCnt() {
        return RecoveryCnt;
    }

    public long getDropRecoveryCnt() {
        return DropRecoveryCnt;
    }

    public long getDspEmptyCnt() {
        return DspEmptyCnt;
    }

    public long getDspOutOfSyncCnt() {
        return DspOutOfSyncCnt;
    }

    public long getDspSeqLossWaitCnt() {
        return DspSeqLossWaitCnt;
    }

    public long getPiconetClock() {
        return PiconetClock;
    }

    public int getLowHeapDropCnt() {
        return LowHeapDropCnt;
    }

    public int getFullBufferDropCnt() {
        return FullBufferDropCnt;
    }

    /**
     * Maps holding 1 through 10 yield "1, 2, ..., 10" with no trailing separator, because index 9
     * is appended without ", ".
     */
    public String getRemoteChMapStr() {
        String rtn = "";
        for (int i=0; i<10; i++) {
            if (i == 9) {
                rtn += RemoteChMap[i];
            }
            else {
                rtn += RemoteChMap[i] + ", ";
            }
        }
        return rtn;
    }

    public String getLocalChMapStr() {
        String rtn = "";
        for (int i=0; i<10; i++) {
            if (i == 9) {
                rtn += LocalChMap[i];
            }
            else {
                rtn += LocalChMap[i] + ", ";
            }
        }
        return rtn;
    }

    public long getAclDataCnt() {
        return AclDataCnt;
    }

    public long getIfpDataCnt() {
        return IfpDataCnt;
    }

    /**
     * Four-byte little-endian unsigned value. b4 is masked to a long so that 0xFF in the top byte
     * adds 0xFF000000 as a positive number.
     */
    private long getLongValue(byte b1, byte b2, byte b3, byte b4) {
        long rtn = 0x00000000;

        rtn += (b1 & 0xFF);
        rtn += (b2 & 0xFF) << 8;
        rtn += (b3 & 0xFF) << 16;
        rtn += (b4 & 0xFFL) << 24;

        return rtn;
    }

    /**
     * Little-endian: the bytes 0x34 and 0x12 give 0x1234, which is 4660.
     */
    private int getIntValue(byte b1, byte b2) {
        int rtn = 0x0000;

        rtn += (b1 & 0xFF);
        rtn += (b2 & 0xFF) << 8;

        return rtn;
    }

    /**
     * Masks the byte so it widens as unsigned, giving a range of 0 to 255.
     */
    private short getShortValue(byte llb) {
        short rtn = 0x00;
        rtn += ((short) llb & 0xFF);

        return rtn;
    }
}
