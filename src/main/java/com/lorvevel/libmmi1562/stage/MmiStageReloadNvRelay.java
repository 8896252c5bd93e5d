/*
 * Relay form of the NV reload. The inner 2569 packet, with the same key-id payload, is wrapped by
 * createWrappedRelayPacket, and the stage itself uses id 3329 with reply type 93.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNvRelay extends MmiStageReloadNv {
    public MmiStageReloadNvRelay(LorvevelMmiMgr mgr, short nvkey_id) {
        super(mgr, nvkey_id);
        TAG = "MmiStageReloadNvRelay";
        mNvkeyId = nvkey_id;
        mRaceId = 3329;
        mRaceRespType = 93;

        mRelayRaceId = 2569;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = Converter.shortToBytes(mNvkeyId);

        // The inner packet uses mRelayRaceId, so it matches the id the non-relay stage sends.
        RacePacket rawCmdPkt = new RacePacket((byte) 90, mRelayRaceId, payload);
        RacePacket cmd = createWrappedRelayPacket(rawCmdPkt);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
