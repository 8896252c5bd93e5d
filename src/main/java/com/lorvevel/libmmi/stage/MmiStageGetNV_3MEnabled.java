/*
 * Reads NV key 62182 through a generic read packet and stores whether the byte at offset 8 equals
 * 1 as the 3M flag in the FieldTrialRelatedNV singleton. Unlike the A2DP latency stage, it sends
 * no listener notification.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_3MEnabled extends MmiStage {
    protected int mNvKeyID = 62182;
    protected AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;

    public MmiStageGetNV_3MEnabled(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);
        TAG = "MmiStageGetNV_3MEnabled";
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = genReadNvKeyPacket(Converter.shortToBytes((short) mNvKeyID));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte statusCode, int raceType) {
        final int LENGTH_OF_BYTES_OFFSET = 2;
        // The reported length comes from the two bytes at offsets 2 and 3.
        int length = Converter.bytesToShort(packet[LENGTH_OF_BYTES_OFFSET + 1], packet[LENGTH_OF_BYTES_OFFSET]);
        gLogger.d(TAG, "resp length: " + length);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // At least 5 reported bytes are required; in that case only 0x01 at offset 8 means
        // enabled, and any other value stores false.
        if (length >= 5) {
            FieldTrialRelatedNV.getInst().setIs3MEnabled(packet[8] == 0x01);
            mIsRespSuccess = true;
            mStatusCode = 0;
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            // A short reply leaves the stored flag unchanged, marks the command NotSend and sets
            // status -1.
            mIsRespSuccess = false;
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
