/*
 * Reads a stored key through genReadNvKeyPacket and uses the reply to record whether the agent is
 * the right channel. The result goes into gIsAgentRight and is passed to mMmiMgr.setAgentIsRight.
 * Every reply path ends with the stored packet marked Success and status code 0, so only the
 * channel value depends on what the reply contains.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageGetAudioChannel extends MmiStage {

    private byte mAgentOrClient = AgentPartnerEnum.AGENT.getId();

    public MmiStageGetAudioChannel(LorvevelMmiMgr mgr) {
        super(mgr);
        this.TAG = "00_GetAudioChannel";
        this.mAgentOrClient = AgentPartnerEnum.AGENT.getId();
        this.mRaceId = 0x0A00;
        this.mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        // These two bytes are passed unchanged to genReadNvKeyPacket as the key id.
        byte[] queryId = {(byte) 0xb5, (byte) 0xF2};
        RacePacket cmd = genReadNvKeyPacket(queryId);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        // packet[9] == 0x02 means the agent is the right channel

        if (packet.length >= 13) {
            if (packet[8] == (byte) 0x00) {
                byte channel = packet[9];
                if (channel == 0x02) {
                    gIsAgentRight = true;
                } else {
                    gIsAgentRight = false;
                }
                mMmiMgr.setAgentIsRight(gIsAgentRight);
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
                mStatusCode = 0;
            } else {
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
                mStatusCode = 0;
            }

        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mStatusCode = 0;
        }


    }
}
