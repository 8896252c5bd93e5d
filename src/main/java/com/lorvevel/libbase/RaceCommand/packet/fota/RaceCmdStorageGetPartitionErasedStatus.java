package com.lorvevel.libbase.RaceCommand.packet.fota;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

/** 0x0433: erase bitmap (one bit per 4 KB) of a flash range. Payload: storage type, role, address (4), length (4). */
public class RaceCmdStorageGetPartitionErasedStatus extends RacePacket {
    public RaceCmdStorageGetPartitionErasedStatus(byte role, byte storageType, byte[] startAddr, byte[] length) {
        super((byte) 0x5A, 0x0433, payload(role, storageType, startAddr, length));
        setAddr(startAddr);
    }

    /** The payload both FOTA libraries send for this command. */
    public static byte[] payload(byte role, byte storageType, byte[] startAddr, byte[] length) {
        byte[] p = new byte[2 + startAddr.length + length.length];
        p[0] = storageType;
        p[1] = role;
        System.arraycopy(startAddr, 0, p, 2, startAddr.length);
        System.arraycopy(length, 0, p, 2 + startAddr.length, length.length);
        return p;
    }
}
