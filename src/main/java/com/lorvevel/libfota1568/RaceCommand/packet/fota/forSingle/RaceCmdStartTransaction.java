package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Starts the FOTA transaction on the connected device; no payload.
 */
public class RaceCmdStartTransaction extends RacePacket {
    public RaceCmdStartTransaction() {
        super((byte) 0x5A, 0x1C0A);
    }
}
