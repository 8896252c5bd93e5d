package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks a single device for its FOTA state; no payload.
 */
public class RaceCmdQueryState extends RacePacket {
    public RaceCmdQueryState() {
        super((byte) 0x5A, 0x1C04);
    }
}
