/*
 * Reads the environment-detection state with a two-byte 0xE17 command of type 3 and action 2, then
 * reports reply bytes 6 and 8 to the listener manager.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageGetEnvironmentDetectionStatus extends AncStage {

    private int mType = 3;
    /**
     * The set stages send 0 or 1 in this position; this stage sends 2.
     */
    private int mAction = 2;

    public AncStageGetEnvironmentDetectionStatus(LorvevelAncMgr mLorvevelAncMgr) {
        super(mLorvevelAncMgr);
        TAG = "AncStageGetEnvironmentDetectionStatus";
        mRaceId = 0xe17;
        
        mRaceRespType = 0x5b;
    }

    @Override
    public void genRacePackets() {
        byte[] mPayload = new byte[]{(byte) mType, (byte) mAction};
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, mPayload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // 0xE17 is shared with the user-unaware stages, so the type check at byte 7 below is what
        // tells their replies apart.
        if (raceId != mRaceId)
            return;

        if (packet.length < 9)
            return;

        if (packet[7] != (byte) (mType & 0xff))
            return;

        // The status argument is never checked: any reply passing the filters is marked
        // successful.
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
        gLorvevelAncListenerMgr.notifyEnvironmentDetectionStatus(packet[6], packet[8]);
    }
}
