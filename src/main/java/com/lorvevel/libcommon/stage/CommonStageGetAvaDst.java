package com.lorvevel.libcommon.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libcommon.LorvevelCommonMgr;

/**
 * Asks for the available relay destinations (0x0D00). The answer lists (type, id) pairs from byte 6;
 * type 0x05 is the partner (AWS peer). Reports status 0 with the partner's id, or status 1 when no
 * partner is listed.
 */
public class CommonStageGetAvaDst extends CommonStage {
    public CommonStageGetAvaDst(LorvevelCommonMgr commonMgr) {
        super(commonMgr);
        TAG = "CommonStageGetAvaDst";
        mRaceId = 3328;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(final int raceId, final byte[] packet, final byte status, int raceType) {
        // The answer has no status byte; byte 6 is the first destination type.
        byte found = 1;
        byte partnerId = 0;
        for (int i = 6; i < packet.length - 1; i += 2) {
            if (packet[i] == 0x05) {
                found = 0;
                partnerId = packet[i + 1];
                break;
            }
        }
        mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
        gLorvevelCommonListenerMgr.notifyAvailableDstId(found, partnerId);
    }
}
