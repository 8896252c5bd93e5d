/*
 * Sends command 11265 with a three-byte payload holding the blink, ring and target values in that
 * order. The queued packet is marked Success when the response status is 0 and NotSend otherwise.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageFindMe extends MmiStage{
    private byte mBlink;
    private byte mRing;
    private byte mTarget;

    public MmiStageFindMe(LorvevelMmiMgr mgr, byte blink, byte ring, byte target) {
        super(mgr);
        mRaceId = 11265;
        mRaceRespType = 91;
        mBlink = blink;
        mRing = ring;
        mTarget = target;

    }

    @Override
    public void genRacePackets() {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so each byte goes out
        // unchanged, negative values included.
        byteArrayOutputStream.write(mBlink);
        byteArrayOutputStream.write(mRing);
        byteArrayOutputStream.write(mTarget);
        byte[] payload = byteArrayOutputStream.toByteArray();

        RacePacket cmd = new RacePacket((byte) 90,
                mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // There is no raceId or raceType check, so any response delivered to this stage decides
        // the packet status.
        gLogger.d(TAG, "RACE_FIND_ME resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if(status == (byte) 0x0){
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
