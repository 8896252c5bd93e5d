/*
 * Builds a command 0x1205 packet carrying the two step bytes as its payload, laid out the same way
 * as the 0x1203 gain packet.
 */
package com.lorvevel.libbase.RaceCommand.packet.mmi.anc;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class RaceCmdAncWriteGainToNvKey extends RacePacket{
    public RaceCmdAncWriteGainToNvKey(byte step_1, byte step_2){
        super((byte) 0x5a, (short) 0x1205);
        byte[] p = new byte[]{step_1, step_2};
        super.setPayload(p);
    }
}
