/*
 * Sends a three-byte command built from the blink, ring and target values and records whether the
 * device accepted it. genRacePackets stores the packet under TAG, and parsePayloadAndCheckCompeted
 * reads it back by TAG, so it expects genRacePackets to have run first.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageFindMe extends MmiStage {

    private byte mBlink;
    private byte mRing;
    private byte mTarget;

    /**
     * Command payload:
     * Byte[0]: blink
     * Byte[1]: ring
     * Byte[2]: target
     *
     * @param mgr
     */
    public MmiStageFindMe(LorvevelMmiMgr mgr, byte blink, byte ring, byte target) {
        super(mgr);
        mRaceId = 0x2C01;
        mRaceRespType = 0x5B;
        mBlink = blink;
        mRing = ring;
        mTarget = target;
    }

    @Override
    public void genRacePackets() {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Written in the order blink, ring, target; for example, 1, 0, 2 produce the payload 01 00
        // 02.
        byteArrayOutputStream.write(mBlink);
        byteArrayOutputStream.write(mRing);
        byteArrayOutputStream.write(mTarget);

        byte[] payload = byteArrayOutputStream.toByteArray();

        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // No id or packet content is checked here; the status byte alone decides the outcome.
        gLogger.d(TAG, "RACE_FIND_ME resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        // Zero status marks the packet Success and any non-zero value marks it NotSend; no
        // listener is notified in either case.
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
