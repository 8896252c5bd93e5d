/*
 * Builds a 0x5A command with ID 0x0704 that carries the given address as its payload and also
 * records it through setAddr.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdFlashSectorErase extends RacePacket {
    public RaceCmdFlashSectorErase(byte[] address){
        super((byte) 0x5A, 0x0704,address);
        setAddr(address);
    }
}
