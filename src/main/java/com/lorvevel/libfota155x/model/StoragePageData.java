/*
 * Holds one storage page write, made of a CRC byte, an address and data, and flattens it into a
 * fixed-length frame in toRaw.
 */
package com.lorvevel.libfota155x.model;

public class StoragePageData {
    public byte CRC;                    //crc8 check
    public byte[] StorageAddress;
    public byte[] Data;                 // paged data

    public StoragePageData(byte CRC, byte[] StorageAddress, byte[] Data) {
        this.CRC = CRC;
        this.StorageAddress = StorageAddress;
        this.Data = Data;
    }

    public byte[] toRaw() {
        // The layout is CRC at byte 0, address at bytes 1 to 4 and data from byte 5, so 261 bytes
        // is 1+4+256. Data longer than 256 bytes throws IndexOutOfBoundsException, and shorter
        // data leaves zero padding.
        byte[] raw = new byte[261];
        raw[0] = CRC;
        System.arraycopy(StorageAddress, 0, raw, 1, StorageAddress.length);
        System.arraycopy(Data, 0, raw, 5, Data.length);
        return raw;
    }

    public byte[] getAddress() {
        return StorageAddress;
    }
}
