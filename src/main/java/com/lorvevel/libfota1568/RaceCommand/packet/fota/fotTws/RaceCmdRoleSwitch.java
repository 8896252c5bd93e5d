package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks the agent to hand its role over to the partner; no payload.
 */
public class RaceCmdRoleSwitch extends RacePacket {
    public RaceCmdRoleSwitch() {
        super((byte) 0x5A, 0x0CD7);
    }
}
