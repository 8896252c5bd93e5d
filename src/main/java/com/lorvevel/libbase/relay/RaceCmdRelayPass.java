package com.lorvevel.libbase.relay;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.ContentConcatenater;

/** 0x0D01: passes a complete RACE frame to the destination (the partner earbud); payload = dst type, dst id, inner frame. */
public class RaceCmdRelayPass extends RacePacket {
    public static final int RACE_ID = 0x0D01;

    public RaceCmdRelayPass(Dst dst, RacePacket inner) {
        super((byte) 0x5A, RACE_ID, ContentConcatenater.concatenateByteArrays(dst.toRaw(), inner.getRaw()));
    }
}
