/*
 * Builds a 0x5A command with ID 0x0430. Its three-byte payload holds the storage type, the
 * agent-or-client byte and the lock-or-unlock byte, in that order.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdStoageLockUnlock extends RacePacket {

    public RaceCmdStoageLockUnlock(byte storageType,byte AgenOrClient,byte lockOrUnlock) {
        super((byte) 0x5A, 0x0430);
        byte[] payload = new byte[] {storageType,AgenOrClient,lockOrUnlock};
        setPayload(payload);
    }

}
