/*
 * Points the single-device partition-compare stage at the partner earbud through the relay. The
 * constructor changes only the parent's outer and inner packet identifiers, the relay flag and the
 * partner role, and adds no logic.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_15_ComparePartitionFS;

/**
 * FotaStage_15_ComparePartitionFS for the partner, through the relay.
 */
public class FotaStage_25_ComparePartitionFSRelay extends FotaStage_15_ComparePartitionFS {
    public FotaStage_25_ComparePartitionFSRelay(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "25_ComparePartitionFSRelay";
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        // Inner command 0x0431 gets inner reply type 0x5D, not the 0x5B used by the
        // start-transaction, integrity and write relays.
        mRelayRaceId = 0x0431;
        mRelayRaceRespType = 0x5D;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
    }
}
