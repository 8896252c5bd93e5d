/*
 * Holds one page of storage data together with its CRC byte and storage address. toRaw lays them
 * out in a fixed-size byte array, and getAddress returns the stored address array itself.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

public class StoragePageData {
    public byte[] Data;
    public byte CRC;
    public byte[] StorageAddress;
    public StoragePageData(byte crc,byte[] storageAddress, byte[] data){
        CRC = crc;
        StorageAddress = storageAddress;
        Data = data;
    }
    public byte[] toRaw(){
        // 4096/16 is 256, so raw is 261 bytes: the CRC at index 0, the address from index 1 and
        // the data from index 5. Data must fit in 256 bytes, and any unfilled tail stays zero.
        byte[] raw = new byte[4096/16+1+4];
        raw[0] = CRC;
        System.arraycopy(StorageAddress,0,raw,1,StorageAddress.length);
        System.arraycopy(Data,0,raw,1+4,Data.length);
        return raw;
    }

    public byte[] getAddress(){
        return StorageAddress;
    }
}
