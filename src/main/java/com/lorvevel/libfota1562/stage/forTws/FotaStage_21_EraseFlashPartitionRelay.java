/*
 * Points the single-device erase stage at the partner earbud through the relay. The constructor
 * leaves the parent's logic as it is and sets only the outer and inner packet identifiers, the
 * relay flag and the partner role.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_11_EraseFlashPartition;

/**
 * FotaStage_11_EraseFlashPartition for the partner, through the relay.
 */
public class FotaStage_21_EraseFlashPartitionRelay extends FotaStage_11_EraseFlashPartition {
    public FotaStage_21_EraseFlashPartitionRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "21_EraseFlashPartitionRelay";
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0404;
        // Unlike the start-transaction and write relays, the inner reply type here is 0x5D, the
        // same as the outer relay reply type.
        mRelayRaceRespType = 0x5D;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
    }
}
