/*
 * Queues one two-byte request with mode 0x00 and an enable byte of 1 or 0. For a reply longer than
 * 8 bytes whose byte 8 is zero, it reports the adaptive status to listeners, passing byte 7, byte
 * 6 and byte 8 as a one-byte array, then marks the command successful.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageAdaptiveCheck extends MmiStage {

    protected byte mMode;
    protected byte mEnable;
    byte[] payload;

    public MmiStageAdaptiveCheck(LorvevelMmiMgr mgr, boolean enable) {
        super(mgr);
        payload = new byte[2];
        mRaceId = 3603;
        mRaceRespType = 91;
        mMode = (byte) 0x00;
        if (enable)
            mEnable = (byte) 0x01;
        else
            mEnable = (byte) 0x00;
    }

    @Override
    public void genRacePackets() {
        payload[0] = mMode;
        payload[1] = mEnable;
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);

        // Replies of 8 bytes or fewer return before the map lookup and leave the command unmarked;
        // a nonzero byte 8 skips only the notification.
        if (packet.length <= 8)
            return;
        else if (packet[8] == 0x00) {
            byte[] data = new byte[]{packet[8]};
            gLorvevelMmiListenerMgr.notifyAncAdaptiveStatus(packet[7], packet[6], data, null);
        }

        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
    }
}
