package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Writes pages to the FOTA storage. Payload: storage type, page count, then each page as CRC,
 * address (4 bytes) and 256 data bytes.
 */
public class RaceCmdStoragePageProgram extends RacePacket {
    public RaceCmdStoragePageProgram(byte storageType, byte pageCount, StoragePageData[] pages) {
        super((byte) 0x5A, 0x0402);
        int pageLen = 1 + 4 + 256;
        byte[] payload = new byte[2 + pages.length * pageLen];
        payload[0] = storageType;
        payload[1] = pageCount;
        for (int i = 0; i < pages.length; i++) {
            System.arraycopy(pages[i].toRaw(), 0, payload, 2 + i * pageLen, pageLen);
        }
        setPayload(payload);
        setAddr(pages[0].StorageAddress);
    }
}
