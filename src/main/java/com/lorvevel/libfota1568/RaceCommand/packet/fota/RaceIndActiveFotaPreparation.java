/*
 * Builds a 0x5D packet with ID 0x1C19 whose payload is a zero byte followed by the agent-or-client
 * byte.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceIndActiveFotaPreparation extends RacePacket {
    public RaceIndActiveFotaPreparation(byte angentOrClient){
        super((byte) 0x5D , 0x1C19, new byte[]{0x00,angentOrClient});
    }
}
