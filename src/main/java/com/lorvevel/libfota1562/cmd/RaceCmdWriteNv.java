/*
 * Builds a RacePacket with a fixed status and id, whose payload is either passed in whole or
 * assembled from an NV key followed by its value bytes.
 */
package com.lorvevel.libfota1562.cmd;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class RaceCmdWriteNv extends RacePacket {
    private static final byte STATUS = 0x5A;
    private static final int ID = 0x0A01;

    public RaceCmdWriteNv(byte[] payload) {
        super(STATUS, ID, payload);
    }

    public RaceCmdWriteNv(int nvKey, byte[] nvValue) {
        super(STATUS, ID, null);
        byte[] payload = new byte[2+nvValue.length];
        // The key is written low byte first; for example, 0x1234 becomes 0x34, 0x12.
        payload[0] = (byte)(nvKey & 0xff);
        payload[1] = (byte)((nvKey >> 8) & 0xff);
        System.arraycopy(nvValue, 0, payload, 2, nvValue.length);
        super.setPayload(payload);
    }
}
