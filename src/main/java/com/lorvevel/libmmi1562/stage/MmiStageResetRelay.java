/*
 * Wraps the reset command for relay through createWrappedRelayPacket, while the stage itself uses
 * id 3329 and reply type 93.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageResetRelay extends MmiStageReset {
    public MmiStageResetRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        TAG = "ResetRelay";
        mRaceId = 3329;
        mRaceRespType = 93;

        mRelayRaceId = 7173;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        // The inner packet is built with type byte 90, unlike the 92 that the non-relay reset
        // sends.
        RacePacket rawCmdPkt = new RacePacket((byte) 90, 7173);
        RacePacket cmd = createWrappedRelayPacket(rawCmdPkt);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
