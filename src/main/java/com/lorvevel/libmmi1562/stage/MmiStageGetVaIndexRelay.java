/*
 * Sends the same VA-index read as MmiStageGetVaIndex, but wrapped for relay. The inner 2560 packet
 * is built identically and passed to createWrappedRelayPacket, while the stage's own id becomes
 * 3329. mIsRelay makes the inherited parser report the result as coming from the partner.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetVaIndexRelay extends MmiStageGetVaIndex {
    public MmiStageGetVaIndexRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 3329;
        mRaceRespType = 93;

        // The relay ids describe the inner command and reply type that the wrapped packet carries.
        mRelayRaceId = 2560;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        byte[] query_id = Converter.shortToBytes((short) 0xf2ea);
        byte[] query_length = Converter.shortToBytes((short) 100);
        byte[] payload = new byte[query_id.length + query_length.length];
        payload[0] = query_id[0];
        payload[1] = query_id[1];
        payload[2] = query_length[0];
        payload[3] = query_length[1];

        RacePacket rawCmdPkt = new RacePacket((byte) 90, 2560, payload);
        RacePacket cmd = createWrappedRelayPacket(rawCmdPkt);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
