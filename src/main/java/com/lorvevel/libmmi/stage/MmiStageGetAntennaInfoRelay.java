/*
 * Relays the antenna-info query to the partner. The same 5888 request is wrapped by
 * createWrappedRelayPacket with mRaceId 3329. The inherited handler parses the reply, and mIsRelay
 * selects the partner id.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageGetAntennaInfoRelay extends MmiStageGetAntennaInfo {
    public MmiStageGetAntennaInfoRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 3329;
        mRaceRespType = 93;

        mRelayRaceId = 5888;
        mRelayRaceRespType = 93;

        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = createWrappedRelayPacket(new RacePacket((byte) 90, 5888));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
