package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

/**
 * Writes the UI data payload to the UI data NV key (0xEF00 + slot).
 */
public class PeqStageSaveUiData extends PeqStage {
    public PeqStageSaveUiData(LorvevelPeqMgr mgr) {
        super(mgr);
        mRaceId = 0x0A01;
        mRaceRespType = 0x5B;
    }

    @Override
    protected RacePacket genCmd() {
        return genWriteNvKeyPacket(gMgrPeqData.getPeqUiDataNvKey(), gMgrPeqData.getSavePeqUiDataPayload());
    }
}
