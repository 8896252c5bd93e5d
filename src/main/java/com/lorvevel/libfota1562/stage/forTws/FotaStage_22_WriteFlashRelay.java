/*
 * Points the single-device flash-write stage at the partner earbud through the relay. The
 * constructor changes only the parent's outer and inner packet identifiers, the relay flag and the
 * target role.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_12_WriteFlash;

/**
 * FotaStage_12_WriteFlash for the partner, through the relay.
 */
public class FotaStage_22_WriteFlashRelay extends FotaStage_12_WriteFlash {
    public FotaStage_22_WriteFlashRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "22_WriteFlashRelay";
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        // The inner id 0x0402 is the same one the page-program packet of the 1568 library uses.
        mRelayRaceId = 0x0402;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
    }
}
