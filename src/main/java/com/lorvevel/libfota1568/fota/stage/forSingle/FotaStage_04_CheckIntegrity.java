package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdFotaIntegrityCheck;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;

/**
 * Asks one earbud (role 0 agent, 1 partner) to check the image in its FOTA storage (RACE
 * 0x1C01). When the partner needed no stage at all, the agent's check lets the partner's check
 * and state write be skipped.
 */
public class FotaStage_04_CheckIntegrity extends FotaStage {
    private final byte mRole;

    public FotaStage_04_CheckIntegrity(LorvevelRaceOtaMgr otaMgr, byte role) {
        super(otaMgr);
        mRole = role;
        mRaceId = 0x1C01;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RaceCmdFotaIntegrityCheck(new byte[]{mOtaMgr.getFotaStorageType(), mRole});
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "RACE_FOTA_INTEGRITY_CHECK resp status: " + status);
        if (status != 0) {
            return false;
        }
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (cmd.isRespStatusSuccess()) {
            return false;
        }
        cmd.setIsRespStatusSuccess();
        if (mRole == 0 && mOtaMgr.getClientSkipType() == ILorvevelFotaStage.SKIP_TYPE.All_stages) {
            mSkipType = ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages;
        }
        return true;
    }
}
