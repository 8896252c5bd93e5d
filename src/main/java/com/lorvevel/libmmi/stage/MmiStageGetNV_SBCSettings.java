package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

/**
 * Reads the SBC settings NV value (min and max bit pool) into FieldTrialRelatedNV, as
 * MmiStageGetNV_AACSettings does for AAC.
 */
public class MmiStageGetNV_SBCSettings extends MmiStage {
    protected int mNvKeyID = 0xF502;

    public MmiStageGetNV_SBCSettings(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = genReadNvKeyPacket(Converter.shortToBytes((short) mNvKeyID));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    /** The value needs its two bit-pool bytes at [8] and [9]. */
    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte statusCode, int raceType) {
        int length = Converter.bytesToShort(packet[7], packet[6]);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (length >= 2 && FieldTrialRelatedNV.getInst().parseSBCSettingPacket(packet)) {
            mStatusCode = 0;
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
