/*
 * Sends the same antenna query through the relay path and reuses the parent's response handling,
 * which reports the result as PARTNER because mIsRelay is set.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageGetAntennaInfoRelay extends MmiStageGetAntennaInfo {

    public MmiStageGetAntennaInfoRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x1700;
        mRelayRaceRespType = 0x5D;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {

        // The inner packet uses id 0x1700, which is also stored in mRelayRaceId, while the outer
        // stage id becomes 0x0D01.
        RacePacket cmd = super.createWrappedRelayPacket(
                new RacePacket((byte) 0x5A, 0x1700));

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
