/*
 * Builds a RACE packet with type byte 0x5A and id 0x020d, handing the caller's payload to
 * RacePacket.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.mmi;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdSwitchPowerMode extends RacePacket {
    public RaceCmdSwitchPowerMode(byte[] payLoad) {
        super((byte) 0x5A, (0x020d), payLoad);
    }
}
