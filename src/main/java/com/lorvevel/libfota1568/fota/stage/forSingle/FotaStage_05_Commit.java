/*
 * Builds one commit command, checks the status of its response, and on success starts the
 * manager's response timer before reporting success.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class
FotaStage_05_Commit extends FotaStage{
    private static final String TAG = "05_Commit";

    public
    FotaStage_05_Commit(LorvevelRaceOtaMgr otaMgr){
        super(otaMgr);

        mRaceId         = 0x1C02;
        mRaceRespType   = 0x5A;
    }

    @Override
    public void
    genRacePackets(){
        // The payload is the single byte 0x00.
        RacePacket cmd05 = new RacePacket((byte) 0x5A, mRaceId, new byte[] {0x00});
        mCmdPacketQueue.offer(cmd05);
        // Stored under TAG so the response parser can find this same packet again.
        mCmdPacketMap.put(TAG, cmd05);
    }

    @Override
    public boolean
    parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType){
        gLogger.d(TAG, "resp status: " + status);

        // Any nonzero status fails the stage with COMMIT_FAIL.
        if(status != 0x00){
            mIsErrorOccurred = true;
            mErrorCode = LorvevelFotaErrorEnum.COMMIT_FAIL;
            return false;
        }

        RacePacket cmd05 = mCmdPacketMap.get(TAG);
        // A repeated success response returns false, so completion is reported only once.
        if(cmd05.isRespStatusSuccess()){
            return false;
        }

        cmd05.setIsRespStatusSuccess();
        return true;
    }

    @Override
    public boolean
    isRespStatusSuccess(){
        if(mIsRespSuccess){
            gLogger.d(TAG, "wait for disconnected event with timeout 15 sec");
            // The timer starts only after a successful response.
            mOtaMgr.startRspTimer();
        }

        return super.isRespStatusSuccess();
    }
}
