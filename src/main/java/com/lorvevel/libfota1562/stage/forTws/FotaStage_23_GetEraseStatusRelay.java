/*
 * Queries the partner earbud's erase status by reusing the single-device erase-status stage. Both
 * constructors write the relay and partner settings over the parent's values, and the second one
 * also stores an input stream. placeCmd wraps the command in a relay packet, queues it and maps it
 * under TAG, then points the manager's progress role at the partner.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_13_GetEraseStatus;

import java.io.InputStream;

/**
 * Purpose<br>
 * Using Relay to get partner erase status.<br>
 *
 */
public class FotaStage_23_GetEraseStatusRelay extends FotaStage_13_GetEraseStatus {
    public FotaStage_23_GetEraseStatusRelay(Lorvevel1562FotaMgr controller) {
        super(controller);
        TAG = "23_GetEraseStatusRelay";
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0433;
        mRelayRaceRespType = 0x5D;
        mIsRelay = true;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
        mFotaStageIndex = FotaStageEnum.TwsGetEraseStatus;
    }

    /**
     * This constructor applies the same settings as the first one and also keeps the given stream
     * in mInputStream; the stream is stored here, not read.
     */
    public FotaStage_23_GetEraseStatusRelay(Lorvevel1562FotaMgr ota, InputStream ias) {
        super(ota);
        TAG = "23_GetEraseStatusRelay";
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0433;
        mRelayRaceRespType = 0x5D;
        mIsRelay = true;
        mInputStream = ias;
        mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
        mFotaStageIndex = FotaStageEnum.TwsGetEraseStatus;
    }

    @Override
    protected void placeCmd(RacePacket packet) {
         RacePacket packet2 = createWrappedRelayPacket(packet);

        // place command to cmd queue
        mCmdPacketQueue.offer(packet2);

        // put stage name and command to map
        mCmdPacketMap.put(TAG, packet2);
        // This runs after queueing, so every placed command switches the manager's progress role
        // to the partner.
        mOtaMgr.mProgressRoleIndex = AgentPartnerEnum.PARTNER;
    }
}
