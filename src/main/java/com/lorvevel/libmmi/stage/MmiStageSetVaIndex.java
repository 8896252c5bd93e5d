/*
 * Writes a single index byte to NV key 0xF2EA and reports the response to listeners. The payload
 * puts the key id low byte first, as the key-map stages do, followed by the index.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageSetVaIndex extends MmiStage {

    protected byte _index = 0;

    public MmiStageSetVaIndex(LorvevelMmiMgr lorvevelMmiMgr, byte index) {
        super(lorvevelMmiMgr);

        _index = index;
        mRaceId = 0x0A01;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {

        byte payload[] = {(byte) 0xEA, (byte) 0xF2, _index};
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);

    }


    /**
     * No race id or status check is made: every response notifies listeners with its status and
     * marks the stored packet successful. genRacePackets must run first so that the packet is in
     * mCmdPacketMap.
     */
    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {

        gLogger.d(TAG,"MmiStageSetVaIndex " + (mIsRelay ? "Relay" :"") + " resp status: " + status);
        gLorvevelMmiListenerMgr.notifySetVaIndex((mIsRelay?AgentPartnerEnum.PARTNER:AgentPartnerEnum.AGENT).getId(), status);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;

    }

}
