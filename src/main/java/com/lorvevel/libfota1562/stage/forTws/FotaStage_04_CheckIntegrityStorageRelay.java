/*
 * Points the single-device integrity-check stage at the partner earbud through the relay. The
 * constructor only overwrites the parent's packet identifiers, relay flag and target role, and
 * adds no other behaviour.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_04_CheckIntegrityStorage;

/**
 * FotaStage_04_CheckIntegrityStorage for the partner, through the relay.
 */
public class FotaStage_04_CheckIntegrityStorageRelay extends FotaStage_04_CheckIntegrityStorage {
    public FotaStage_04_CheckIntegrityStorageRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "04_CheckIntegrityStorageRelay";
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        // This is the inner command for the partner. Its reply type is 0x5B, while the outer relay
        // reply is expected as type 0x5D.
        mRelayRaceId = 0x1C01;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
    }
}
