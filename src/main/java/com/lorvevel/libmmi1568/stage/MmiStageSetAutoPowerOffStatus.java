/*
 * Sends an on/off flag and a timeout for MODULE_ID 1 as a six-byte payload and reports the
 * device's result byte on a matching reply. The constructor stores both values. genRacePackets
 * encodes them, queues the packet and keeps it under TAG. The parser first checks the race id, the
 * length and the echoed module bytes (NotSend on mismatch), then reads packet[6] as the result:
 * nonzero marks Error, zero marks Success and notifies listeners.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetAutoPowerOffStatus extends MmiStage{
    boolean mIsEnabled;
    /**
     * Given as powerOffTimeMinutes in the constructor; only its low 16 bits are sent.
     */
    int mTimeout;
    short MODULE_ID = 0x0001;

    public MmiStageSetAutoPowerOffStatus(LorvevelMmiMgr1568 mmiSM, boolean isAutoOff, int powerOffTimeMinutes) {
        super(mmiSM);
        TAG = "MmiStageSetAutoPowerOffStatus";
        mIsEnabled = isAutoOff;
        mTimeout = powerOffTimeMinutes;

        mRaceId = 0x2c82;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        // Layout: bytes 0-1 module id, bytes 2-3 flag, bytes 4-5 timeout, each low byte first.
        byte[] pl = new byte[6];

        pl[0] = (byte) (MODULE_ID & 0x00FF);
        pl[1] = (byte)((MODULE_ID >> 8) & 0x00FF);
        // The flag field is two bytes wide; its high byte is 0 in both branches, so only pl[2]
        // varies.
        if(mIsEnabled){
            pl[2] = (byte) 0x01;
            pl[3] = (byte) 0x00;
        }else{
            pl[2] = (byte) 0x00;
            pl[3] = (byte) 0x00;
        }
        // For example, mTimeout 300 (0x012C) gives pl[4]=0x2C and pl[5]=0x01; values above 65535
        // lose their upper bits.
        pl[4] = (byte) (mTimeout & 0x00FF);
        pl[5] = (byte)((mTimeout >> 8) & 0x00FF);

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
        // At least 9 bytes are needed so packet[8] exists; packet[7..8] must match the module id
        // bytes sent.
        if (raceId != mRaceId ||
                packet.length < 9||
                packet[7] != (byte) (MODULE_ID & 0x00FF) ||
                packet[8] != (byte)((MODULE_ID >> 8) & 0x00FF)){
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }
        // Here packet[6] is the result byte, not the status parameter that the Get stages test.
        if (packet[6] != 0x00) {
            gLogger.d(TAG, "status= " + Converter.byte2HexStr(packet[6]));
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
            mStatusCode = -1;
        }else{
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            // Reached only when packet[6] is zero, so listeners receive 0 here.
            gLorvevelMmiListenerMgr.notifySetAutoPowerOffStatus(packet[6]);
        }
    }
}
