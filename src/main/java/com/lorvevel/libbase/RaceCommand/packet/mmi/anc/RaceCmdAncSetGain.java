/*
 * Builds a command 0x1203 packet whose two-byte payload is the pair of step values, in argument
 * order.
 */
package com.lorvevel.libbase.RaceCommand.packet.mmi.anc;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class RaceCmdAncSetGain extends RacePacket {

    public RaceCmdAncSetGain(byte step_1, byte step_2){
        super((byte) 0x5a, (short) 0x1203);
        byte[] p = new byte[]{step_1, step_2};
        super.setPayload(p);
    }
}
