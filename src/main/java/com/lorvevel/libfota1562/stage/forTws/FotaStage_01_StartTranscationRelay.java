/*
 * Points the single-device start-transaction stage at the partner earbud through the relay. The
 * constructor changes only fields the parent set: packet ids and response types, the relay flag
 * and the target role.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_01_StartTranscation;

/**
 * FotaStage_01_StartTranscation for the partner, through the relay.
 */
public class FotaStage_01_StartTranscationRelay extends FotaStage_01_StartTranscation {
    public FotaStage_01_StartTranscationRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        // These assignments run after super(otaMgr), so they replace the parent's values. 0x0D01
        // is the outer relay command, and 0x1C0A is the command it carries.
        TAG = "01_StartTranscationRelay";
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x1C0A;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
    }
}
