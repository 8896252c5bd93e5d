/*
 * Wraps a caller-supplied payload in a 0x5A command with ID 0x1C00.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdFotaPartitionInfoQuery extends RacePacket {
    public RaceCmdFotaPartitionInfoQuery(byte[] payload){
        super((byte) 0x5A , 0x1C00 , payload);
    }
}
