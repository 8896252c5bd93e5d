/*
 * Requests ear-canal compensation status with a fixed six-byte 0xE16 command and, on a matching
 * reply with status 0, passes reply bytes 15-17 to the listener manager.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageGetEarCompensationStatus extends AncStage {
    /**
     * Sent as payload byte 0.
     */
    private int mMode = 2;
    /**
     * Sent as payload byte 3 and required to match reply byte 10.
     */
    private int mSubMode = 2;

    public AncStageGetEarCompensationStatus(LorvevelAncMgr mLorvevelAncMgr) {
        super(mLorvevelAncMgr);
        TAG = "AncStageGetEarCompensationStatus";
        mRaceId = 0xe16;
        mRaceRespType = 0x5d;
    }

    @Override
    public void genRacePackets() {
        byte[] mPayload = new byte[]{(byte) mMode, (byte) 0x03, (byte) 0x00, (byte) mSubMode, (byte) 0x00, (byte) 0x01};
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, mPayload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));
        // The command is fetched before the checks; replies with another id, fewer than 18 bytes
        // or a different sub-mode return without touching its status.
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (raceId != mRaceId){
            return;
        }
        if (packet.length < 18){
            return;
        }
        if (packet[10] != (byte) mSubMode){
            return;
        }
        // Only status 0 notifies; a nonzero status sets NotSend and leaves mIsRespSuccess and
        // mStatusCode as they were.
        if (status == (byte) 0x00){
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
            gLorvevelAncListenerMgr.notifyEarCanalCompensationStatus(packet[15],packet[16],packet[17]);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
