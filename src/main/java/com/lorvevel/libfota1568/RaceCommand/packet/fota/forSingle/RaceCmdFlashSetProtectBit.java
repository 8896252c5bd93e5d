/*
 * Builds a 0x5A command with ID 0x0702 from protect-bit bytes the caller supplies. The two
 * constants give the byte values for unlocking (0x00) and locking (0x0F).
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdFlashSetProtectBit extends RacePacket {
    public static final byte PROTECT_BIT_UNLOCK = (byte) 0x00;
    public static final byte PROTECT_BIT_LOCK = (byte) 0x0F;

    public RaceCmdFlashSetProtectBit(byte[] protectBit) {
        super((byte) 0x5A, 0x0702,protectBit);

    }
}
