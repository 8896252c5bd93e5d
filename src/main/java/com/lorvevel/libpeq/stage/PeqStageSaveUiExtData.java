package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

/**
 * Writes the UI ext data payload to the UI ext data NV key (0xEF10 + slot).
 */
public class PeqStageSaveUiExtData extends PeqStage {
    public PeqStageSaveUiExtData(LorvevelPeqMgr mgr) {
        super(mgr);
        mRaceId = 0x0A01;
        mRaceRespType = 0x5B;
    }

    @Override
    protected RacePacket genCmd() {
        return genWriteNvKeyPacket(gMgrPeqData.getPeqUiExtDataNvKey(), gMgrPeqData.getSavePeqUiExtDataPayload());
    }
}
