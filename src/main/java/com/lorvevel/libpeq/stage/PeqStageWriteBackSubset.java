package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;

/**
 * Writes a whole subset list to the audio path NV key: the given content, or the backup subset
 * (read by PeqStageReadBackupSubsetContent) when none is given.
 */
public class PeqStageWriteBackSubset extends PeqStage {
    private byte[] mContent;

    public PeqStageWriteBackSubset(LorvevelPeqMgr mgr, byte[] content) {
        super(mgr);
        mContent = content;
        mRaceId = 0x0A01;
        mRaceRespType = 0x5B;
    }

    @Override
    protected RacePacket genCmd() {
        byte[] content = mContent != null ? mContent : gMgrPeqData.getBackupPeqSubsetContent();
        return genWriteNvKeyPacket(gMgrPeqData.getAudioPathTargetNvKey(), content);
    }
}
