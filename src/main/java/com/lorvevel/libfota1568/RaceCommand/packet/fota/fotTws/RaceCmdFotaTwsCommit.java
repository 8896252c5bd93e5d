package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Applies the new firmware on both earbuds; they reboot and drop the link.
 */
public class RaceCmdFotaTwsCommit extends RacePacket {
    public RaceCmdFotaTwsCommit() {
        super((byte) 0x5A, 0x1C11);
    }
}
