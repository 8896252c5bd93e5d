/*
 * Sends the start-transaction command for a two-earbud update and waits for a 0x5D reply.
 * genRacePackets queues the packet under TAG and takes the race id from it, and
 * parsePayloadAndCheckCompeted marks that packet answered on the first zero-status reply. A reply
 * of another type or with a non-zero status returns false and sets no error code.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsStartTranscation;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_01_TwsStartTranscation extends FotaStage {
    private static final String TAG = "FotaStage_01_TwsStartTranscation";

    public FotaStage_01_TwsStartTranscation(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmdPacket = new RaceCmdFotaTwsStartTranscation();
        // The expected race id comes from the packet itself, so it always matches the command that
        // was sent.
        mRaceId = cmdPacket.getRaceId();
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packets, byte status, int raceType) {
        if (raceType != 0x5D) {
            gLogger.d(TAG, "raceType: " + raceType);
            return false;
        }

        gLogger.d(TAG, "resp status: " + status);
        if (status != 0) {
            return false;
        }

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        // A second success reply returns false, so the stage completes only once.
        if (racePacket.isRespStatusSuccess()) {
            return false;
        }

        racePacket.setIsRespStatusSuccess();
        return true;
    }
}
