/*
 * Queries a level with the two-byte payload {0x06, 0x00} and reports a short built from packet[9]
 * and packet[10] of a matching reply. The packet is queued for sending and kept under TAG, and the
 * parser records NotSend or Success on it.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetSidetoneLevel extends MmiStage{

    final short MODULE_ID = 0x06;
    public MmiStageGetSidetoneLevel(LorvevelMmiMgr1568 mmiSM) {
        super(mmiSM);
        TAG = "MmiStageGetSidetoneLevel";
        mRaceId = 0x2c83;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte[] pl = new byte[]{0x06, 0x00};
        RacePacket packet = new RacePacket(
                (byte) 0x5A,
                mRaceId,
                pl
        );
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int type) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // the level is read from packet[9] and packet[10]
        if (raceId != mRaceId ||
                packet.length < 11||
                packet[7] != 6 ||
                packet[8] != 0x00){
            // Reached when the race id differs, the reply is shorter than 11 bytes, or
            // packet[7..8] don't echo the 0x06, 0x00 sent; the length test keeps the packet[10]
            // read in range.
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }
        // status is the caller's parameter, not a payload byte; a nonzero value marks NotSend and
        // leaves mIsRespSuccess and mStatusCode unchanged.
        if (status == 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            // packet[10] is passed first and packet[9] second, the same argument order the other
            // stages use for a two-byte field.
            gLorvevelMmiListenerMgr.notifySidetoneLevel(Converter.bytesToShort(packet[10], packet[9]));
        }else{
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
