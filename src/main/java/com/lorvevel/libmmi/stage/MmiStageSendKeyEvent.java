/*
 * Builds one command that sends a two-byte key event id to the device, then marks that command
 * Success or NotSend from the reply. Both constructors go through init, which fixes the command
 * and response ids and makes the stage stop on failure. genRacePackets builds the packet, and
 * placeCmd queues it and files it under TAG so the response handler can find it again.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageSendKeyEvent extends MmiStage{
    byte[] mKeyEventId;

    public MmiStageSendKeyEvent(LorvevelMmiMgr _aMgr, byte[] _keyEventId, int _maxRty) {
        super(_aMgr);
        init(_keyEventId);
        mMaxRetry = _maxRty;
    }

    public MmiStageSendKeyEvent(LorvevelMmiMgr _aMgr, byte[] _keyEventId) {
        super(_aMgr);
        init(_keyEventId);
    }

    void init(byte[]  _keyEventId){
        mKeyEventId = _keyEventId;
        mRaceId = 4353;
        mRaceRespType = 91;
        mFlagStopWhenFail = true;
    }
    @Override
    public void genRacePackets() {
        // key event id is sent low byte first
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // mKeyEventId must hold at least two bytes; for {0x01, 0x02} the payload is {0x02, 0x01}.
        bos.write(mKeyEventId[1]);
        bos.write(mKeyEventId[0]);
        byte[] payload = bos.toByteArray();
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        placeCmd(cmd);
    }

    @Override
    protected void placeCmd(RacePacket cmd){
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // Success is read from byte 6 of the reply, where the payload starts, not from the status
        // argument, which is only logged.
        byte isSuccess = packet[6];

        gLogger.d(TAG, "MmiStageSendKeyEvent resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if(isSuccess == 0) cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        else cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }
}
