/*
 * Reads NV key 0xE004 through the base class's read-NV-key packet and passes the response to the
 * shared FieldTrialRelatedNV instance for parsing. Only after a successful parse does it notify
 * listeners, sending the AGENT id and that same instance. It therefore reports whatever the
 * instance holds, including fields filled by other stages.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_A2dpSinkLatency extends MmiStage {

    protected int mNvKeyID = 0xE004;
    protected AgentPartnerEnum mRole;

    public MmiStageGetNV_A2dpSinkLatency(LorvevelMmiMgr mgr) {
        super(mgr);
        TAG = "MmiStageGetNV_A2dpSinkLatency";
        mRole = AgentPartnerEnum.AGENT;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = genReadNvKeyPacket(Converter.shortToBytes((short)mNvKeyID));

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // The length field is taken from bytes 2 and 3 of the response.
        int length = Converter.bytesToShort(packet[3], packet[2]);
        gLogger.d(TAG, "resp length: " + length);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Below 13 the response is marked NotSend and not parsed. A parser rejection marks it
        // Error. Both paths set -1 and skip the notification.
        if (length >= 13) {
            if (FieldTrialRelatedNV.getInst().parseA2dpSinkLatencyPacket(packet)) {
                mIsRespSuccess = true;
                mStatusCode = 0;

                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
                // notify FieldTrialRelatedNV
                gLorvevelMmiListenerMgr.notifyFieldTrialRelatedNV(mRole.getId(), FieldTrialRelatedNV.getInst());
            }
            else {
                mIsRespSuccess = false;
                mStatusCode = -1;
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
            }
        }
        else {
            mIsRespSuccess = false;
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
