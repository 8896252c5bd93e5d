/*
 * Asks for the battery of the agent or the partner side by queuing a one-byte payload that holds
 * the chosen side. The response then reports that side and its level to the listener. The response
 * handler reads the packet that genRacePackets stored under TAG, so it returns and does nothing if
 * no packet was generated.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;

/**
 * (TWS) query battery status of agent or client.
 */
public class MmiStageTwsGetBattery extends MmiStage {

    /**
     * Starts as the agent id, but the constructor always replaces it with the caller's value.
     */
    private byte mAgentOrClient = AgentPartnerEnum.AGENT.getId();

    private byte mBatterLevel = 0;

    public MmiStageTwsGetBattery(LorvevelMmiMgr mgr, byte agentOrClient) {
        super(mgr);
        this.mRaceId = 3286;
        this.mAgentOrClient = agentOrClient;
        this.mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        byte payload[] = { this.mAgentOrClient };
        RacePacket cmdPacket = new RacePacket((byte) 90, this.mRaceId, payload);
        this.mCmdPacketQueue.offer(cmdPacket);
        this.mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int raceType) {
        gLogger.d(TAG, "resp status: " + statusCode);

        RacePacket cmdPacket = this.mCmdPacketMap.get(TAG);
        if (cmdPacket == null) {
            return;
        }

        // Only a zero status reads bytes 7 and 8 and notifies the listener. Any other status marks
        // the packet NotSend and sends no notification.
        if (statusCode == 0) {
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.Success);

            byte agentOrClient = payload[7];
            byte batterStatus = payload[8];

            gLogger.d(TAG, String.format("agentOrClient: %d, batteryStatus: %d", agentOrClient, batterStatus));
            gLorvevelMmiListenerMgr.notifyBattery(agentOrClient, batterStatus);
        } else {
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
