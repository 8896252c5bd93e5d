/*
 * Requests antenna information with command 5888 and no payload. The response is wrapped in an
 * AntennaInfo and reported with the agent's id, or with the partner's id when mIsRelay is set.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAntennaInfo extends MmiStage {
    public MmiStageGetAntennaInfo(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 5888;
        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, 5888);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageGetAntennaInfo " + (mIsRelay ? "Relay":"") + " resp packet: " + Converter.byte2HexStr(packet));
        // Any response with id 5888 succeeds; the status byte is not examined.
        if(raceId != 5888)
            return;

        RacePacket cmd = mCmdPacketMap.get(TAG);
        gLorvevelMmiListenerMgr.notifyGetAntennaInfo((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), new AntennaInfo(packet));
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
    }
}
