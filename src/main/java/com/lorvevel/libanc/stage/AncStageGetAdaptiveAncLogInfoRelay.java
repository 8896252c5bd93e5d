/*
 * Points the inherited adaptive-ANC log query at the partner earbud by switching to relay IDs and
 * sending a wrapped relay packet built from the inherited mode and enable bytes.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;

public class AncStageGetAdaptiveAncLogInfoRelay extends AncStageGetAdaptiveAncLogInfo{

    public AncStageGetAdaptiveAncLogInfoRelay(LorvevelAncMgr mLorvevelAncMgr) {
        super(mLorvevelAncMgr);
        // mRaceId and mRaceRespType hold the outer relay command 0xD01/0x5D, while mRelayRaceId
        // 0xE13 is the inner command carried to the partner.
        mRaceId = 0xD01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0xE13;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
        mRole = AgentPartnerEnum.PARTNER;
    }

    @Override
    public void genRacePackets(){
        payload[0] = mMode;
        payload[1] = mEnable;
        RacePacket cmd = new RacePacket((byte) 0x5A, mRelayRaceId, payload);
        cmd = createWrappedRelayPacket(cmd);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
