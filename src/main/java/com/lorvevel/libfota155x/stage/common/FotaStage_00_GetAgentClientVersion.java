/*
 * Asks one side of a pair, agent or partner as chosen by the constructor argument, for its current
 * firmware version, and stores the returned bytes in the manager. The command is not relayed. The
 * reply is parsed as a side byte at offset 7, a length byte at offset 8, and that many version
 * bytes starting at offset 9. The side byte in the reply, not the requested side, picks which
 * manager setter receives the version.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_00_GetAgentClientVersion extends FotaStage {
    /**
     * The default is the agent, but the constructor always overwrites it.
     */
    private  byte mAgentClientEnum  = AgentPartnerEnum.AGENT.getId();

    public FotaStage_00_GetAgentClientVersion(LorvevelRaceOtaMgr otaMgr, byte agentClientEnum) {
        super(otaMgr);

        TAG = "00_GetAgentClientVersion";
        mIsRelay = false;
        mRaceId = 7175;
        mAgentClientEnum = agentClientEnum;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.GetAgentClientVersion;
    }

    @Override
    public void genRacePackets() {
        byte[] getAgentOrClientVersionPayload = new byte[1];
        getAgentOrClientVersionPayload[0] = mAgentClientEnum;

        RacePacket getAgentOrClientVersionCommand = new RacePacket((byte) 90, mRaceId, getAgentOrClientVersionPayload);

        mCmdPacketQueue.offer(getAgentOrClientVersionCommand);

        mCmdPacketMap.put(TAG, getAgentOrClientVersionCommand);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] response_packet, byte status_code, int race_type) {
        gLogger.d(TAG, "resp status: " + status_code);

        RacePacket cmdPkt = mCmdPacketMap.get(TAG);

        // A non-zero status only marks the packet NotSend so it is sent again; no version is
        // stored.
        if(status_code != 0) {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);


        // Success is recorded before the reply is checked, so a short or malformed reply still
        // completes the stage, just without storing a version.
        if(response_packet == null || response_packet.length < 9) return;

        byte agentOrClient = response_packet[7];
        byte currentVersionLen = response_packet[8];
        // The length is read unsigned, so 0xC8 gives 200, not -56.
        int versionLen = currentVersionLen & 0xFF;
        if(versionLen == 0) return;
        // This rejects a length larger than the bytes that follow offset 9: a 12-byte reply holds
        // only 3 version bytes, so a length of 4 returns early.
        if(response_packet.length - 9 < versionLen) return;

        byte[] currentVersionBytes = new byte[versionLen];
        System.arraycopy(response_packet, 9, currentVersionBytes, 0, versionLen);

        if (agentOrClient == AgentPartnerEnum.AGENT.getId()) {
            mOtaMgr.setAgentVersion(currentVersionBytes);
        } else if (agentOrClient == AgentPartnerEnum.PARTNER.getId()) {
            mOtaMgr.setClientVersion(currentVersionBytes);
        } else {
            //error. do nth
            return;
        }
    }
}
