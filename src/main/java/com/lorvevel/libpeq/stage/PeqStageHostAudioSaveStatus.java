/*
 * Sends a zero byte followed by the manager's PEQ coefficient target NV key. It overrides only
 * command generation, so response handling comes from the base stage.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PeqStageHostAudioSaveStatus extends PeqStage {
    public PeqStageHostAudioSaveStatus(LorvevelPeqMgr mgr)
    {
        super(mgr);
        TAG = "PeqStageHostAudioSaveStatus";

        mRaceId = 2557;
        mRaceRespType = 91;
    }
    @Override
    protected RacePacket genCmd()
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x00);
        // ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
        // IOException, so the compiler requires this catch.
        try {
            bos.write(gMgrPeqData.getPeqCoefTargetNvKey());
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] payload = bos.toByteArray();
        return new RacePacket((byte) 90, mRaceId, payload );
    }
}
