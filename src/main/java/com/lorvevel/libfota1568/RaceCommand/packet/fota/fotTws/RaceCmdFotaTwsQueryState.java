package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks for the FOTA states of the agent and the partner; no payload.
 */
public class RaceCmdFotaTwsQueryState extends RacePacket {
    public RaceCmdFotaTwsQueryState() {
        super((byte) 0x5A, 0x1C12);
    }
}
