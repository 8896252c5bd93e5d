package com.lorvevel.libfota1568.RaceCommand.packet;

/** The RACE packet of the 1568 FOTA library: the same frame as libbase's RacePacket. */
public class RacePacket extends com.lorvevel.libbase.RaceCommand.packet.RacePacket {
    public RacePacket(byte type, int raceId) {
        super(type, raceId);
    }

    public RacePacket(byte type, int raceId, byte[] payload) {
        super(type, raceId, payload);
    }
}
