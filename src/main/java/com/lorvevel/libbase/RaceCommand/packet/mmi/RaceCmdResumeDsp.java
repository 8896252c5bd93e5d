package com.lorvevel.libbase.RaceCommand.packet.mmi;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

/** 0x0E02: resume the DSP; no payload. */
public class RaceCmdResumeDsp extends RacePacket {
    public RaceCmdResumeDsp() {
        super((byte) 0x5A, 0x0E02);
    }
}
