/*
 * Builds a RACE packet with type byte 0x5D and id 0x1c07 and a three-byte payload: zero, the
 * agent-or-client byte, zero.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceIndFotaGetVersion extends RacePacket {
    public RaceIndFotaGetVersion(byte agentOrClient) {
        super((byte) 0x5D, (0x1c07), new byte[]{(byte) 0x00, agentOrClient, (byte) 0x00});

    }
}
