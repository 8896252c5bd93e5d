/*
 * Builds 0x5A commands with ID 0x0A01, either from a ready-made payload or from an NV key and its
 * value bytes.
 */
package com.lorvevel.libfota1568.RaceCommand.packet.fota;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

public class RaceCmdWriteNv extends RacePacket {
    public RaceCmdWriteNv(byte[] payload){
        super((byte) 0x5A , 0x0A01, payload);
    }

    /**
     * The key goes first in little-endian order, followed by the value; for example, key 0xF23A
     * with value {0x01} gives the payload {0x3A, 0xF2, 0x01}, and only the low 16 bits of nvkey
     * are kept.
     */
    public RaceCmdWriteNv( int nvkey, byte[] bValue){
        super((byte) 0x5A , 0x0A01,null);
        byte[] payload = new byte[2+bValue.length];

        payload[0] = (byte) (nvkey & 0xFF);
        payload[1] = (byte) ((nvkey >> 8) & 0xFF);
        System.arraycopy(bValue, 0, payload, 2, bValue.length);
        setPayload(payload);
    }
}
