/*
 * Reads NV key 62721 and passes the whole reply to FieldTrialRelatedNV.parseAACSettingPacket,
 * which stores the result in the singleton. The packet status records whether the reply was
 * parsed, failed to parse, or was too short. No listener is notified here.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_AACSettings extends MmiStage {
    protected int mNvKeyID = 62721;
    protected AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;

    public MmiStageGetNV_AACSettings(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);
        TAG = "MmiStageGetNV_AACSettings";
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
        // The reported length is built from the two bytes at offsets 2 and 3.
        int length = Converter.bytesToShort(packet[LENGTH_OF_BYTES_OFFSET + 1], packet[LENGTH_OF_BYTES_OFFSET]);
        gLogger.d(TAG, "resp length: " + length);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Replies reporting fewer than 9 bytes skip parsing and end as NotSend.
        if (length >= 9) {
            if (FieldTrialRelatedNV.getInst().parseAACSettingPacket(packet)) {
                mIsRespSuccess = true;
                mStatusCode = 0;
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
                // A failed parse is marked Error rather than NotSend, so callers can tell a bad
                // payload from a short one; both set status -1.
                mIsRespSuccess = false;
                mStatusCode = -1;
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
            }
        } else {
            mIsRespSuccess = false;
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
