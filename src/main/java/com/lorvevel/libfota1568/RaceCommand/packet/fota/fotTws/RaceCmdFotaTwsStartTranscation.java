package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Starts the FOTA transaction on both earbuds; no payload.
 */
public class RaceCmdFotaTwsStartTranscation extends RacePacket {
    public RaceCmdFotaTwsStartTranscation() {
        super((byte) 0x5A, 0x1C10);
    }
}
