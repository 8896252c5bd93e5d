/*
 * Relay form of the index write. The same three-byte payload goes into an inner 0x0A01 packet,
 * which createWrappedRelayPacket wraps before it is queued under TAG. The inherited handler still
 * treats any response as success.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageSetVaIndexRelay extends MmiStageSetVaIndex {

    public MmiStageSetVaIndexRelay(LorvevelMmiMgr lorvevelMmiMgr, byte index) {
        super(lorvevelMmiMgr, index);

        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        _index = index;
        mRelayRaceId = 0x0A01;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {

        byte payload[] = {(byte) 0xEA, (byte) 0xF2, _index};

        RacePacket cmd = new RacePacket((byte) 0x5A, mRelayRaceId, payload);
        cmd = createWrappedRelayPacket(cmd);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);

    }

}
