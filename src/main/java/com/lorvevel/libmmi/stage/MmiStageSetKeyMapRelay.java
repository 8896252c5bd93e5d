/*
 * Sends the same NV key 0xF2E7 key map through the relay path. The struct is built with mIsRelay
 * set, which swaps the odd/even gesture filter in genKeyStruct. The inner 0x0A01 packet is wrapped
 * by createWrappedRelayPacket before being queued under TAG, and response handling is inherited
 * unchanged.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.KeyActionInfo;

public class MmiStageSetKeyMapRelay extends MmiStageSetKeyMap {

    public MmiStageSetKeyMapRelay(LorvevelMmiMgr lorvevelMmiMgr) {
        super(lorvevelMmiMgr);
        TAG = "MmiStageSetKeyMapRelay";

        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;

        mRelayRaceId = 0x0A01;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {

        mNvkeyValue = genKeyStruct(KeyActionInfo.gToSetGestureSetting);


        short mNvkeyId = (short) 0xF2E7;

        byte[] payload = new byte[2 + mNvkeyValue.length];
        payload[0] = (byte) (mNvkeyId & 0xFF);
        payload[1] = (byte) ((mNvkeyId >> 8) & 0xFF);
        System.arraycopy(mNvkeyValue, 0, payload, 2, mNvkeyValue.length);
        RacePacket cmd = new RacePacket((byte) 0x5A, mRelayRaceId, payload);

        // The wrapped packet, not the inner one, is what gets queued and later marked by the
        // response handler.
        cmd = createWrappedRelayPacket(cmd);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);

    }
}
