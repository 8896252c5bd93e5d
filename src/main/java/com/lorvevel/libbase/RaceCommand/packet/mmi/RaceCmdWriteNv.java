/*
 * Builds command 0x0A01 packets, either from a ready payload or by putting a two-byte key id in
 * front of the data.
 */
package com.lorvevel.libbase.RaceCommand.packet.mmi;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class RaceCmdWriteNv extends RacePacket {

    public RaceCmdWriteNv(byte[] data){
        super((byte)0x5a, 0x0A01, data);
    }

    public RaceCmdWriteNv(int keyId, byte[] data){
        super((byte)0x5a, 0x0A01, null);
        byte[] payload = new byte[data.length+2];
        // The key id goes low byte first, so keyId 0x1234 gives a payload of 34 12 followed by the
        // data bytes.
        payload[0] = (byte)(keyId & 0x00ff);
        payload[1] = (byte)((keyId >> 8) & 0x00ff);
        System.arraycopy(data,0,payload,2,data.length);
        super.setPayload(payload);
    }

}
