/*
 * Turns touch on or off with a one-byte payload of 1 or 0 and reports the outcome to the listener.
 * A zero status passes the requested value on and marks the packet Success. Any other status
 * passes 0xFF and marks it NotSend, so listeners see only 0, 1 or 0xFF.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Turn touch on/off. Ref RACE command: 0x000E
 */
public class MmiStage_SetTouchOnOff extends MmiStage {

    byte mOnOff;

    public MmiStage_SetTouchOnOff(LorvevelMmiMgr mgr, boolean isOn) {
        super(mgr);
        super.TAG = "MmiStage_SetTouchOnOff";
        // Kept as a byte so the same value goes into the payload and is echoed back on success.
        mOnOff = isOn ? (byte) 0x01 : (byte) 0x00;
        super.mRaceId = 14;
        super.mRaceRespType = 91;
        this.mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        byte payload[] = { mOnOff };
        RacePacket cmdPacket = new RacePacket((byte) 90, super.mRaceId, payload);
        super.mCmdPacketQueue.offer(cmdPacket);
        super.mCmdPacketMap.put(this.TAG, cmdPacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int raceType) {
        gLogger.d(TAG, "MmiStage_SetTouchOnOff resp packet: " + Converter.byte2HexStr(payload));

        // A response for another race id returns early, leaving the packet status and the listener
        // untouched.
        if (raceId != super.mRaceId) {
            return;
        }

        RacePacket cmdPacket = this.mCmdPacketMap.get(this.TAG);
        if (statusCode == 0) {
            gLorvevelMmiListenerMgr.notifyTouchOnOff(mOnOff);
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            // 0xFF differs from both values sent, so it cannot be mistaken for an on or off state.
            gLorvevelMmiListenerMgr.notifyTouchOnOff((byte) 0xFF);
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
