package com.lorvevel.libbase.relay;

import java.util.Arrays;

/**
 * Reads a relayed answer {@code 05 5D len len 01 0D dstType dstId <inner frame>}: the inner frame
 * starts at byte 8.
 */
public class RelayRespExtracter {
    private static final int INNER_START = 8;

    public static byte[] extractRelayRespPacket(byte[] outer) {
        return Arrays.copyOfRange(outer, INNER_START, outer.length);
    }

    public static int extractRaceType(byte[] inner) {
        return inner[1];
    }

    public static int extractRaceId(byte[] inner) {
        return (inner[4] & 0xFF) | (inner[5] & 0xFF) << 8;
    }

    /** Status byte of the inner answer: byte 6, or byte 8 for 0x0900/0x0901 (module id first). */
    public static byte extractStatus(int raceId, byte[] inner) {
        if (raceId == 0x0900 || raceId == 0x0901) {
            return inner[8];
        }
        return inner[6];
    }
}
