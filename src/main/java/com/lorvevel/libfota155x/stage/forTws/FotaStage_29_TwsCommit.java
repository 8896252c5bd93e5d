/*
 * Sends the TWS commit command, one packet of race id 0x1C11 with no payload, expecting response
 * type 0x5B. A zero status marks the packet Success and tells listeners the FotaComplete dual
 * action is available; any other status marks it NotSend with COMMIT_FAIL. isRespStatusSuccess
 * always returns false. After a successful response it starts a 15-second response timer and sets
 * COMMIT_FAIL as the standing error code, and its log names a disconnect as the event awaited.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_29_TwsCommit extends FotaStage {

    public FotaStage_29_TwsCommit(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        TAG = "29_TwsCommit";
        mRaceId = 0x1C11;
        mRaceRespType = 0x5B;
        mFotaStageIndex = FotaStageEnum.TwsCommit;
        mRspTimeoutMs = 15 * 1000;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);

        // The packet is the one genRacePackets stored under TAG, so that method must have run
        // first or cmd is null.
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.FotaComplete);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mErrorCode = FotaErrorEnum.COMMIT_FAIL;
        }
    }

    @Override
    public boolean isRespStatusSuccess() {
        if(mIsRespSuccess){
            gLogger.d(TAG, "wait for Disconnected event with timeout 15 sec");
            mOtaMgr.startRspTimer(mRspTimeoutMs);
            mErrorCode = FotaErrorEnum.COMMIT_FAIL;
        }
        return false;
    }

}
