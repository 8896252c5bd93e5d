/*
 * Sends the role-switch command, one packet of race id 0x0CD7 with no payload, expecting response
 * type 0x5D. It never reports success through the response path. parsePayloadAndCheckCompeted
 * records RHO_FAIL on a nonzero status but marks the packet Success either way. After a successful
 * response, isRespStatusSuccess starts a 15-second response timer and leaves RHO_FAIL as the error
 * code before returning false.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_29_RoleSwitch extends FotaStage {

    public FotaStage_29_RoleSwitch(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        TAG = "29_RoleSwitch";
        mRaceId = 0x0CD7;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.RoleSwitch;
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

        if(status != 0){
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.RHO_FAIL;
        }

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // The packet is marked Success whatever the status; a failure shows only through
        // mIsErrorOccurred and mErrorCode.
        if (cmd.getPacketStatusEnum() != PacketStatusEnum.Success) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        }
    }

    @Override
    public boolean isRespStatusSuccess() {
        if(mIsRespSuccess){
            gLogger.d(TAG, "wait for Disconnected event with timeout 15 sec");
            mOtaMgr.startRspTimer(mRspTimeoutMs);
            mErrorCode = FotaErrorEnum.RHO_FAIL;
        }
        return false;
    }
}
