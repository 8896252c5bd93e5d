/*
 * Builds a RACE packet with type byte 0x5A and id 0x1c19 whose one-byte payload is the
 * agent-or-client selector.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdFotaActiveFotaPreparation extends RacePacket {

    public RaceCmdFotaActiveFotaPreparation(byte agentOrClient) {
        super((byte) 0x5A, (0x1c19), new byte[]{agentOrClient});
    }
}
