/*
 * Relayed variant of the key-action read. It wraps the same 2571 request with
 * createWrappedRelayPacket, uses 3329 as its race id with 2571 as the relay id, and sets mIsRelay
 * so the parent reports PARTNER and flips the gesture side.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageGetKeyActionFromRamRelay extends MmiStageGetKeyActionFromRam {

    public MmiStageGetKeyActionFromRamRelay(LorvevelMmiMgr mgr) {
        super(mgr);

        mRaceId = 3329;
        mRaceRespType = 93;

        mRelayRaceId = 2571;
        mRelayRaceRespType = 93;

        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        final byte team = 0x5A;
        final int raceId = 2571;

        // generate relay packet
        RacePacket cmd = createWrappedRelayPacket(new RacePacket(team, raceId));

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
