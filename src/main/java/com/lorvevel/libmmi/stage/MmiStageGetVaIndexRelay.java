/*
 * Sends the same stored-value read as its parent, wrapped for relay, so the result is reported
 * under the partner id. The constructor sets the outer relay id and response type and keeps the
 * inner id and type in the relay fields; response parsing is inherited unchanged.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetVaIndexRelay extends MmiStageGetVaIndex {

    public MmiStageGetVaIndexRelay(LorvevelMmiMgr p_mgr) {
        super(p_mgr);

        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 2560;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        byte[] nvkeyIdBytes = Converter.shortToBytes((short) 0xf2ea);
        byte[] nvkeyLenBytes = Converter.shortToBytes((short)100);

        byte[] payload = new byte[4];
        payload[0] = nvkeyIdBytes[0];
        payload[1] = nvkeyIdBytes[1];
        payload[2] = nvkeyLenBytes[0];
        payload[3] = nvkeyLenBytes[1];

        // The payload matches the parent's key-and-length layout; the wrapper, not the inner
        // packet, is queued and stored under TAG.
        RacePacket cmd = createWrappedRelayPacket(
                new RacePacket(
                        (byte) 90,
                        2560,
                        payload));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
