/*
 * Runs the commit step of a two-earbud firmware update, sending one commit command and handling
 * its response. genRacePackets queues the command and files it under TAG so
 * parsePayloadAndCheckCompeted can find and mark it. A non-zero status sets COMMIT_FAIL, and after
 * a success isRespStatusSuccess restarts the manager's response timer.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsCommit;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStageTwsCommit extends FotaStage {
    /**
     * This constant is both the log tag and the map key that links the two methods.
     */
    private static final String TAG = "TwsCommit";

    public FotaStageTwsCommit(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceRespType = 0x5A;
        // Waits up to 15000 ms for a response of type 0x5A.
        mRspTimeoutMs = 15000;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmdPacket = new RaceCmdFotaTwsCommit();
        mRaceId = cmdPacket.getRaceId();
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packets, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        if (status != 0) {
            mIsErrorOccurred = true;
            mErrorCode = LorvevelFotaErrorEnum.COMMIT_FAIL;
            return false;
        }

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        // Only the first success response returns true; any later one for the same packet returns
        // false.
        if (racePacket.isRespStatusSuccess()) {
            return false;
        }

        racePacket.setIsRespStatusSuccess();
        return true;
    }

    @Override
    public boolean isRespStatusSuccess() {
        // After a success the manager timer is started again before the base result is returned.
        if (mIsRespSuccess) {
            gLogger.d(TAG, "wait for disconnected event with timeout 15 sec");
            mOtaMgr.startRspTimer();
        }

        return super.isRespStatusSuccess();
    }
}
