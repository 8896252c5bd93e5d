package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

/**
 * Asks for the available destinations (0x0D00). The reply is a list of (type, id) pairs from byte 6
 * with no status byte; the manager's link status check reads the AWS peer from it before the
 * stage sees it, so the stage only completes.
 */
public class MmiStageGetAvaDst extends MmiStage {

    public MmiStageGetAvaDst(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0D00;
        mRaceRespType = 0x5B;
    }

    public MmiStageGetAvaDst(LorvevelMmiMgr mgr, int maxRetry) {
        this(mgr);
        mMaxRetry = maxRetry;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    /** An empty list (no partner) is a valid reply, so byte 6 is not read as a status. */
    @Override
    public void handleResp(int raceId, byte[] packet, int raceType) {
        if (raceId != mRaceId || raceType != mRaceRespType) {
            return;
        }
        mStatusCode = 0;
        mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
    }
}
