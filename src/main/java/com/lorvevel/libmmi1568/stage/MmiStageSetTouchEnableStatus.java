/*
 * Sends a one-byte touch enable flag for MODULE_ID 0 and reports the requested value to listeners
 * once the device returns a zero result byte. genRacePackets builds the payload {0x00, 0x00,
 * flag}, queues it and records it under TAG so the parser can mark it. Replies with a wrong race
 * id, fewer than 9 bytes or other module bytes in packet[7..8] are marked NotSend with mStatusCode
 * -1.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetTouchEnableStatus extends MmiStage{
    boolean mIsEnabled;
    short MODULE_ID = 0x0000;

    public MmiStageSetTouchEnableStatus(LorvevelMmiMgr1568 mmiSM, boolean isEnabled) {
        super(mmiSM);
        TAG = "MmiStageSetTouchEnableStatus";
        mIsEnabled = isEnabled;
        mRaceId = 0x2c82;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        // Bytes 0-1 carry MODULE_ID low byte first, and byte 2 carries the flag as 1 or 0.
        byte[] pl = new byte[3];

        pl[0] = (byte) (MODULE_ID & 0x00FF);
        pl[1] = (byte)((MODULE_ID >> 8) & 0x00FF);
        if(mIsEnabled){
            pl[2] = (byte) 0x01;
        }else{
            pl[2] = (byte) 0x00;
        }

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
        // At least 9 bytes are required so that packet[8] can be compared.
        if (raceId != mRaceId ||
                packet.length < 9||
                packet[7] != (byte) (MODULE_ID & 0x00FF) ||
                packet[8] != (byte)((MODULE_ID >> 8) & 0x00FF)){
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }
        // A nonzero packet[6] marks Error and sets mStatusCode to -1 without notifying.
        if (packet[6] != 0x00) {
            gLogger.d(TAG, "status= " + Converter.byte2HexStr(packet[6]));
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
            mStatusCode = -1;
        }else{
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            // Reports through the same notifyTouchOnOff that MmiStageGetTouchEnableStatus uses,
            // but here the value is the requested flag, 1 or 0.
            gLorvevelMmiListenerMgr.notifyTouchOnOff((byte) (mIsEnabled ? 0x01 : 0x00));
        }
    }
}
