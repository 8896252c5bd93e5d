/*
 * Holds one storage page write (a CRC byte, an address and data), which toRaw packs into a fixed
 * 261-byte buffer.
 */
package com.lorvevel.libfota1562.model;

public class StoragePageData {
    public byte CRC;
    public byte[] StorageAddress;
    public byte[] Data;

    public StoragePageData(byte CRC, byte[] storageAddress, byte[] data) {
        this.CRC = CRC;
        StorageAddress = storageAddress;
        Data = data;
    }

    public byte[] toRaw(){
        // Layout: the CRC at 0, a 4-byte address at 1 to 4, and data from 5, which leaves 256 data
        // bytes. Shorter data is zero-padded.
        byte[] rawData = new byte[261];
        rawData[0] = this.CRC;
        System.arraycopy(this.StorageAddress, 0, rawData, 1, this.StorageAddress.length);
        System.arraycopy(this.Data, 0, rawData, 5, this.Data.length);
        return rawData;
    }

    public byte[] getAddress(){
        return this.StorageAddress;
    }
}
