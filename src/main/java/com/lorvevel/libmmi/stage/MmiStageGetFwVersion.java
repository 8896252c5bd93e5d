/*
 * Asks for the firmware version of the agent or the partner with command 0x1C07, whose one-byte
 * payload is the role passed to the constructor, and reports the version string through
 * notifyFwVersion. The request is kept under TAG so the response handler can set its status.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetFwVersion extends MmiStage{

    private byte mAgentClientEnum = AgentPartnerEnum.AGENT.getId();

    public MmiStageGetFwVersion(LorvevelMmiMgr lorvevelMmiMgr, byte agentPartner) {
        super(lorvevelMmiMgr);
        TAG = "00_GetFwVersion";

        mRaceId = 0x1C07;
        mAgentClientEnum = agentPartner;
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        RacePacket pkt = new RacePacket((byte) 0x5A,
                mRaceId,  new byte[] {mAgentClientEnum});
        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);

    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int raceType) {
        gLogger.d(TAG, "resp status: " + statusCode);

        RacePacket pkt = mCmdPacketMap.get(TAG);
        // A non-zero status marks the request NotSend; otherwise it is Success even when the
        // payload is too short to hold a version.
        if (statusCode != 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        if (payload.length < 9) {
            return;
        }
        // Byte 7 names the role the version belongs to, byte 8 its length, and the version text
        // follows from byte 9.
        byte agentOrClient = payload[7];
        byte versionLength = payload[8];


        if (versionLength == (byte) 0x00) {
            return;
        }

        // Masking reads the length as 0 to 255; in a 14-byte payload a length of 5 fits, copying
        // bytes 9 to 13, while 6 is rejected.
        int versionSize = versionLength & 0xFF;
        if (versionSize > payload.length - 9) {
            return;
        }

        byte[] version = new byte[versionSize];
        System.arraycopy(payload, 9, version, 0, versionSize);

        // A role byte matching neither the agent nor the partner id produces no notification.
        if (agentOrClient == AgentPartnerEnum.AGENT.getId()) {

            gLorvevelMmiListenerMgr.notifyFwVersion(AgentPartnerEnum.AGENT, Converter.hexToAsciiString(version));

        } else if (agentOrClient == AgentPartnerEnum.PARTNER.getId()) {
            gLorvevelMmiListenerMgr.notifyFwVersion(AgentPartnerEnum.PARTNER, Converter.hexToAsciiString(version));
        }
    }
}
