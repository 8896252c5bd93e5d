/*
 * Queries antenna information and forwards it to the listener, tagged as agent or partner. The
 * relay subclass uses the same response handler, where mIsRelay selects PARTNER and otherwise
 * AGENT. Replies with an id other than 0x1700 are ignored.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAntennaInfo extends MmiStage {

    public MmiStageGetAntennaInfo(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x1700;
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {

        RacePacket cmd = new RacePacket((byte) 0x5A, 0x1700);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageGetAntennaInfo " + (this.mIsRelay? "Relay" : "") +  " resp packet: " + Converter.byte2HexStr(packet));
        if (raceId != 0x1700) {
            return;
        }

        gLogger.d(TAG, "packet length= " + packet.length);

        RacePacket cmd = mCmdPacketMap.get(TAG);

        // Gives PARTNER when mIsRelay is set, as the relay subclass does, and AGENT otherwise.
        byte agent_or_partner = (mIsRelay? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId();

        // Any reply with the matching id ends as Success whatever its status; AntennaInfo receives
        // the full packet to parse.
        this.gLorvevelMmiListenerMgr.notifyGetAntennaInfo(agent_or_partner, new AntennaInfo(packet));

        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
    }
}
