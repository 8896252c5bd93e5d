package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

/**
 * (TWS) Queries the battery of one side (0x0CD6, payload {side}); the 0x5D reply has the status at
 * [6], the side at [7] and the level at [8].
 */
public class MmiStageTwsGetBattery extends MmiStage {

    protected byte mAgentOrClient = AgentPartnerEnum.AGENT.getId();

    public MmiStageTwsGetBattery(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0CD6;
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, new byte[]{mAgentOrClient});
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status != 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        gLorvevelMmiListenerMgr.notifyBattery(packet[7], packet[8]);
    }
}
