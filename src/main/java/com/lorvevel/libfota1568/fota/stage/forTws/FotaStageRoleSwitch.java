/*
 * Runs the role-switch step of a two-earbud firmware update by sending one role-switch command and
 * reading its single response. genRacePackets queues the command and files it under TAG, and
 * parsePayloadAndCheckCompeted later looks it up under that key to mark it answered. A non-zero
 * response status flags the stage as failed with RHO_FAIL.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdRoleSwitch;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStageRoleSwitch extends FotaStage {
    public FotaStageRoleSwitch(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        // Responses of type 0x5D are expected, with a 15000 ms timeout.
        mRaceRespType = 0x5D;
        mRspTimeoutMs = 15000;
        // TAG is set here, not as a constant, so it must be assigned before genRacePackets uses it
        // as the map key.
        TAG = FotaStageRoleSwitch.class.getSimpleName();
    }

    @Override
    public void genRacePackets() {
        RacePacket cmdPacket = new RaceCmdRoleSwitch();
        mRaceId = cmdPacket.getRaceId();
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packets, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        if (status != 0) {
            mIsErrorOccurred = true;
            mErrorCode = LorvevelFotaErrorEnum.RHO_FAIL;
            return false;
        }

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        // A repeat success response for an already-marked packet returns false, so only the first
        // one completes the stage.
        if (racePacket.isRespStatusSuccess()) {
            return false;
        }

        racePacket.setIsRespStatusSuccess();
        return true;
    }

    @Override
    public boolean isRespStatusSuccess() {
        // After a successful response the manager's response timer is restarted before the base
        // check runs, so the stage keeps waiting for the follow-up event.
        if (mIsRespSuccess) {
            gLogger.d(TAG, "wait for Disconnected/RHO Done event with timeout 15 sec");
            mOtaMgr.startRspTimer();
        }

        return super.isRespStatusSuccess();
    }
}
