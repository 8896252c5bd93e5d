/*
 * Sends a short level with module bytes 0x06, 0x00 and reports that level to listeners once the
 * device confirms. genRacePackets encodes the level, queues the packet and keeps it under TAG. The
 * parser checks the race id, a minimum length of 9 and the echoed module bytes in packet[7..8]
 * (NotSend otherwise). It then treats packet[6] as the result: nonzero gives Error, zero gives
 * Success.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetSidetoneLevel extends MmiStage{

    final short MODULE_ID = 0x0006;
    short mLevel;
    public MmiStageSetSidetoneLevel(LorvevelMmiMgr1568 mmiSM, short level) {
        super(mmiSM);
        TAG = "MmiStageSetSidetoneLevel";
        mLevel = level;
        mRaceId = 0x2c82;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        // Level low byte first: for example, mLevel 0x0105 gives {0x06, 0x00, 0x05, 0x01}; a
        // negative short is sent as its two's-complement bits.
        byte[] pl = new byte[]{0x06, 0x00, (byte) (mLevel & 0x00FF), (byte)((mLevel >> 8) & 0x00FF)};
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
        // packet[7] and packet[8] are compared with the literal module bytes 6 and 0 sent in
        // genRacePackets.
        if (raceId != mRaceId ||
                packet.length < 9 ||
                packet[7] != 6 ||
                packet[8] != 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }
        if (packet[6] != 0x00) {
            gLogger.d(TAG, "status= " + Converter.byte2HexStr(packet[6]));
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
            mStatusCode = -1;
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            // The requested mLevel is reported; no level is read from the reply.
            gLorvevelMmiListenerMgr.notifySidetoneLevel(mLevel);
        }
    }
}
