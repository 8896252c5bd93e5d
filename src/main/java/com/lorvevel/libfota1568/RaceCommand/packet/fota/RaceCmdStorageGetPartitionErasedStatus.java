/*
 * Builds the 0x0433 erased-status query for one earbud. It takes its payload from libbase's
 * builder for the same arguments, keeps the role for getRole, and records the start address with
 * setAddr.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/** 0x0433 as libbase's RaceCmdStorageGetPartitionErasedStatus builds it, as a packet of this library. */
public class RaceCmdStorageGetPartitionErasedStatus extends RacePacket {
    private final byte mRole;

    public RaceCmdStorageGetPartitionErasedStatus(byte role, byte storageType, byte[] startAddr, byte[] length) {
        super((byte) 0x5A, 0x0433, com.lorvevel.libbase.RaceCommand.packet.fota.RaceCmdStorageGetPartitionErasedStatus
                .payload(role, storageType, startAddr, length));
        mRole = role;
        // This runs after super has set the payload. The address recorded on the packet is the
        // same startAddr array that was passed into the payload builder.
        setAddr(startAddr);
    }

    public byte getRole() {
        return mRole;
    }
}
