package com.lorvevel.libfota1568.RaceCommand.packet.fota;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks one earbud for the SHA-256 of a range of its FOTA storage. Payload: storage type, role,
 * address (4 bytes), length (4 bytes).
 */
public class RaceCmdGetStoragePartitionSHA256 extends RacePacket {
    private final byte mRole;

    public RaceCmdGetStoragePartitionSHA256(byte role, byte storageType, byte[] address, byte[] length) {
        super((byte) 0x5A, 0x0431);
        mRole = role;
        byte[] payload = new byte[10];
        payload[0] = storageType;
        payload[1] = role;
        System.arraycopy(address, 0, payload, 2, 4);
        System.arraycopy(length, 0, payload, 6, 4);
        setPayload(payload);
        setAddr(address);
    }

    public byte getRole() {
        return mRole;
    }
}
