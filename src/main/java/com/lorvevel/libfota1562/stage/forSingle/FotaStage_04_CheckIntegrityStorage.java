/*
 * Sends a single 0x1C01 command carrying the storage type so the earbud checks the image it holds;
 * the base class judges the reply on its status byte alone.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Asks the earbud to check the integrity of the written image (0x1C01, storage type).
 */
public class FotaStage_04_CheckIntegrityStorage extends FotaStage {
    public FotaStage_04_CheckIntegrityStorage(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "04_CheckIntegrityStorage";
        mRaceId = 0x1C01;
        mRaceRespType = 0x5B;
        mFotaStageIndex = FotaStageEnum.CheckIntegrity;
    }

    @Override
    public void genRacePackets() {
        // Indexes AgentPartnerEnum.values() with the target role id, so the id must lie within
        // that enum's range.
        mOtaMgr.mProgressRoleIndex = AgentPartnerEnum.values()[mTargetRoleId];
        placeCmd(new RacePacket((byte) 0x5A, 0x1C01, new byte[]{mOtaMgr.getFotaStorageType()}));
    }
}
