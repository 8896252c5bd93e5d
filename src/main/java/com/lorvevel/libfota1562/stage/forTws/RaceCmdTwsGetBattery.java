/*
 * Builds a command packet of type 0x5A with ID 0x0CD6 around the payload the caller supplies.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class RaceCmdTwsGetBattery extends RacePacket {
    public RaceCmdTwsGetBattery(byte[] payload){
        super((byte) 0x5A , 0x0CD6, payload);
    }
}
