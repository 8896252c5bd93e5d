package com.lorvevel.libfota1568.RaceCommand.packet;

import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libutils.ContentConcatenater;

/** Relay 0x0D01 as libbase's RaceCmdRelayPass builds it, as a packet of this library. */
public class RaceCmdRelayPass extends RacePacket {
    public RaceCmdRelayPass(Dst dst, RacePacket inner) {
        super((byte) 0x5A, com.lorvevel.libbase.relay.RaceCmdRelayPass.RACE_ID,
                ContentConcatenater.concatenateByteArrays(dst.toRaw(), inner.getRaw()));
    }
}
