/*
 * Sends the parent's reload request through the relay wrapper, so results are reported under the
 * partner id. mRaceId and mRaceRespType hold the outer values and the relay fields hold the inner
 * ones; parsing is inherited.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNvRelay extends MmiStageReloadNv {

    public MmiStageReloadNvRelay(LorvevelMmiMgr p_mgr, short nvkey_id) {
        super(p_mgr, nvkey_id);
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
        byte[] mPayload = Converter.shortToBytes(mNvkeyId);
        // The inner packet is built with mRelayRaceId; only the wrapper is queued and kept under
        // TAG.
        RacePacket cmd = createWrappedRelayPacket(
                new RacePacket((byte) 90,
                mRelayRaceId,
                mPayload));

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
