/*
 * Builds a 0x5A command with ID 0x1C01 whose payload is the given storage-type bytes.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdFotaIntegrityCheck extends RacePacket {
    public RaceCmdFotaIntegrityCheck(byte[] storageType){
        super((byte) 0x5A , 0x1C01 , storageType);
    }
}
