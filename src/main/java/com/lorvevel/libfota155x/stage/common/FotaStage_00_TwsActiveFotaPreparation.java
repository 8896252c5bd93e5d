/*
 * Sends one preparation command for an active update on a TWS pair, addressed to the agent or
 * partner side given to the constructor, and logs the side byte the device echoes back. The
 * constructor does not set the race id. genRacePackets copies it from the built packet, so it is
 * valid only after packets are generated.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_00_TwsActiveFotaPreparation extends FotaStage {
    private byte mAgentOrClient = AgentPartnerEnum.AGENT.getId();

    public FotaStage_00_TwsActiveFotaPreparation(LorvevelRaceOtaMgr otaMgr, byte agentOrClient) {
        super(otaMgr);

        TAG = "00_TwsActiveFotaPreparation";
        mAgentOrClient = agentOrClient;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.TwsActiveFotaPreparation;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = new byte[1];
        payload[0] = mAgentOrClient;
        // Command 7193 carries a single payload byte, the side id.
        RacePacket cmd_prepare_tws_active_fota = new RacePacket((byte) 90, 7193, payload);

        mRaceId = cmd_prepare_tws_active_fota.getRaceId();

        mCmdPacketQueue.offer(cmd_prepare_tws_active_fota);
        mCmdPacketMap.put(TAG, cmd_prepare_tws_active_fota);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int race_id, byte[] response_packet, byte status_code, int race_type) {
        gLogger.d(TAG, "resp status: " + status_code);

        RacePacket cmdPkt = mCmdPacketMap.get(TAG);

        if (status_code == 0) {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);

            // Offset 7 is only logged and changes no state. A non-zero status marks the packet
            // NotSend so it is sent again.
            byte agentOrClient = response_packet[7];
            gLogger.d(TAG, String.format("agentOrClient: %d", agentOrClient));
        } else {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
