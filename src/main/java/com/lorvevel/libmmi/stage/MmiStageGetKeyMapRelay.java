/*
 * Reads the partner's key map by wrapping the same 2560 read request in a relay packet sent as
 * race ID 3329. mIsRelay makes the inherited parser report PARTNER and invert the side used for
 * gesture IDs.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetKeyMapRelay extends MmiStageGetKeyMap {

    public MmiStageGetKeyMapRelay(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);
        mRaceId = 3329;
        mRaceRespType = 93;
        // The inner ID and type are what the inherited parser checks against the relayed reply.
        mRelayRaceId = 2560;
        mRelayRaceRespType = 91;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        byte[] tmp = Converter.shortToBytes((short) 0xF2E7);
        // length = 100
        byte[] length = Converter.shortToBytes((short) 100);
        byte[] race_payload = new byte[]{
                tmp[0],
                tmp[1],
                length[0],
                length[1]};

        RacePacket race_cmd = new RacePacket(
                (byte) 90,
                2560,
                race_payload);

        RacePacket cmd = createWrappedRelayPacket(race_cmd);
        mCmdPacketQueue.offer(cmd);
        // The outer wrapped packet is stored under the parent's TAG, so the inherited handler
        // marks it Success.
        mCmdPacketMap.put(TAG, cmd);
    }

}
