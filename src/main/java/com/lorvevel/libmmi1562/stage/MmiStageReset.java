/*
 * Queues a single reset command with no payload and type byte 92. It overrides no parser, so
 * replies go to the inherited handling.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageReset extends MmiStage {

    public MmiStageReset(LorvevelMmiMgr mgr) {
        super(mgr);
        TAG = "Reset";
        mRaceId = 7173;
        mRaceRespType = 91;
        // This stage is set as local explicitly; the relay subclass changes it to true.
        mIsRelay = false;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 92, mRaceId);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

}
