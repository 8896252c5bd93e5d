/*
 * Wraps a caller-supplied payload in a 0x5A command with ID 0x1C06.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdWriteState extends RacePacket {
    public RaceCmdWriteState(byte[] payload){
        super((byte) 0x5A , 0x1C06, payload);
    }
}
