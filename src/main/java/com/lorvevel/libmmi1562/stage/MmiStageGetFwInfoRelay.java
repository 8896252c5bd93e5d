package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Partner variant: the 0xF500 read goes wrapped in relay 0x0D01.
 */
public class MmiStageGetFwInfoRelay extends MmiStageGetFwInfo {

    public MmiStageGetFwInfoRelay(LorvevelMmiMgr mgr, AgentPartnerEnum role) {
        super(mgr, role);
        mRelayRaceId = 0x0A00;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        RacePacket pkt = createWrappedRelayPacket(genReadNvKeyPacket(Converter.shortToBytes((short) mNvKeyID)));
        // genReadNvKeyPacket set the ids of the inner read; the reply comes as a relay indication.
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }
}
