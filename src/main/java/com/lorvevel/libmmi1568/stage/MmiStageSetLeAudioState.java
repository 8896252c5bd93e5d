/*
 * Turns a state on or off with a two-byte sub-event payload and, on a zero result byte, reports
 * the requested state to listeners. The packet is queued and stored under TAG. The parser takes
 * packet[6] as the result, sets mIsRespSuccess and mStatusCode, and marks the stored packet
 * Success or NotSend.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;

import java.io.ByteArrayOutputStream;

public class MmiStageSetLeAudioState extends MmiStage{

    boolean mIsON;
    public MmiStageSetLeAudioState(LorvevelMmiMgr1568 mmiManager, boolean isOn) {
        super(mmiManager);
        TAG = "MmiStageSetLeAudioState";
        mIsON = isOn;
        mRaceId = 0x1101;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        // The first byte selects the action, 0xB1 when mIsON and 0xB2 otherwise; the second byte
        // is always 0.
        byte[] subEvent = new byte[2];
        if(mIsON) {
            subEvent[0] = (byte) 0xB1;
        }else{
            subEvent[0] = (byte) 0xB2;
        }
        subEvent[1] = (byte) 0x00;

        // Copying through ByteArrayOutputStream yields the same two bytes as subEvent, in the same
        // order.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(subEvent[0]);
        bos.write(subEvent[1]);
        byte[] pl = bos.toByteArray();

        RacePacket cmd = new RacePacket(
                (byte) 0x5A, mRaceId, pl);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int type) {
        // Only the status parameter is logged; the decision below uses packet[6].
        gLogger.d(TAG, "resp status: "+status);
        final byte isSuccess = packet[6];
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if(isSuccess == 0x00) {
            mIsRespSuccess = true;
            mStatusCode = 0x00;
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            // Listeners get the requested state as 1 or 0, not a value read from the reply.
            gLorvevelMmiListenerMgr.notifyLeAudioState((byte)(mIsON?0x01:0x00));
        }else{
            mIsRespSuccess = false;
            mStatusCode = -1;
            // A failure is marked NotSend rather than Error.
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
