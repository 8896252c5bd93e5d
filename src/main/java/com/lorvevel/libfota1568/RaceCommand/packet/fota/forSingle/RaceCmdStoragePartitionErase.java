/*
 * Builds a 0x5A command with ID 0x0404 that packs a storage type, a length and an address into a
 * nine-byte payload and records the address through setAddr.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdStoragePartitionErase extends RacePacket {
    private byte mStroageType;
    private byte[] mLength;
    private byte[] mAddress;

    public RaceCmdStoragePartitionErase(byte strorageType,byte[] bLength,byte[] address) {
        super((byte) 0x5A, 0x0404);

        // storage type (1 byte), length (4 bytes), address (4 bytes)
        byte[] payload = new byte[9];

        payload[0] = strorageType;
        // Exactly four bytes are copied from each array, so bLength and address must each hold at
        // least four bytes; extra bytes are ignored, and a shorter array makes arraycopy throw.
        System.arraycopy(bLength,0,payload,1,4);
        System.arraycopy(address,0,payload,5,4);
        setPayload(payload);
        setAddr(address);
    }
}
