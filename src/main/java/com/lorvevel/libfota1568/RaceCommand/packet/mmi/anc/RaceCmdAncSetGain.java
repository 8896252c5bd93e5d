/*
 * Builds a RACE packet with type byte 0x5A and id 0x1203, then sets a two-byte payload: filter
 * type first, gain second.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.mmi.anc;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdAncSetGain extends RacePacket {
    public RaceCmdAncSetGain(byte filterType, byte gain) {
        super((byte) 0x5A, (0x1203));
        byte[] payload = {filterType, gain};
        super.setPayload(payload);
    }
}
