/*
 * Asks for the value of MODULE_ID 0 and forwards the single byte at packet[9] to listeners as
 * touch on/off. The request is queued and kept under TAG. The parser marks the stored packet
 * NotSend when the race id, length or echoed module bytes differ.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetTouchEnableStatus extends MmiStage{
    short MODULE_ID = 0x0000;

    public MmiStageGetTouchEnableStatus(LorvevelMmiMgr1568 mmiSM) {
        super(mmiSM);
        TAG = "MmiStageGetTouchEnableStatus";
        mRaceId = 0x2c83;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        // Low byte first, then high byte: MODULE_ID 0 gives {0x00, 0x00}, and 0x0102 would give
        // {0x02, 0x01}.
        byte[] pl = new byte[]{(byte) (MODULE_ID & 0x00FF), (byte)((MODULE_ID >> 8) & 0x00FF)};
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
        // At least 10 bytes are needed so packet[9] can be read; packet[7] and packet[8] must
        // equal the low and high bytes sent in genRacePackets.
        if (raceId != mRaceId ||
                packet.length < 10||
                packet[7] != (byte) (MODULE_ID & 0x00FF) ||
                packet[8] != (byte)((MODULE_ID >> 8) & 0x00FF)){
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }
        // On success only the packet status and the listener are updated, and mIsRespSuccess is
        // not set in this branch; a nonzero status marks NotSend.
        if (status == 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyTouchOnOff(packet[9]);
        }else{
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
