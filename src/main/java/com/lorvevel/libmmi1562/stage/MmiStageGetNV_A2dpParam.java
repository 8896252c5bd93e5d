/*
 * Reads NV key 0xF2D5 through the base class's read-NV-key packet and hands the whole response to
 * the shared FieldTrialRelatedNV instance. The parse outcome sets the request status,
 * mIsRespSuccess and mStatusCode. Unlike the sink-latency stage, no listener is notified here.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_A2dpParam extends MmiStage {

    protected int mNvKeyID = 0xF2D5;
    protected AgentPartnerEnum mRole;

    public MmiStageGetNV_A2dpParam(LorvevelMmiMgr mgr) {
        super(mgr);
        TAG = "MmiStageGetNV_A2dpParam";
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
        // A response shorter than 83 is marked NotSend without parsing. A long-enough response
        // that the parser rejects is marked Error. Both paths set status code -1.
        if (length >= 83) {
            if (FieldTrialRelatedNV.getInst().parseA2dpParamPacket(packet)) {
                mIsRespSuccess = true;
                mStatusCode = 0;

                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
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
