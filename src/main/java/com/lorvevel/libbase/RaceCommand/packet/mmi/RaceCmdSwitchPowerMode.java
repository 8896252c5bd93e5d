/*
 * Builds a packet with fixed type byte 0x5a and command id 0x020D, carrying the caller's bytes as
 * its payload.
 */
package com.lorvevel.libbase.RaceCommand.packet.mmi;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class RaceCmdSwitchPowerMode extends RacePacket {

    public RaceCmdSwitchPowerMode(byte[] data) {
        super((byte) 0x5a, 0x020D, data);
    }
}
