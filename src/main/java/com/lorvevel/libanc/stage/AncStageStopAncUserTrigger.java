package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class AncStageStopAncUserTrigger extends AncStage {

    protected boolean mIsTws = false;
    protected byte mMode;
    protected byte[] payload = new byte[2];

    public AncStageStopAncUserTrigger(LorvevelAncMgr mLorvevelAncMgr, boolean isTws) {
        super(mLorvevelAncMgr);
        TAG = "AncStageStopAncUserTrigger";
        mRaceId = 0xe13;
        
        mRaceRespType = 0x5d;
        mRelayRaceId = 0xe13;
        mRelayRaceRespType = 0x5d;
        mMode = 0x02;
        mIsTws = isTws;
    }

    @Override
    public void genRacePackets() {
        payload[0] = mMode;
        // The second payload byte is 1 here and 0 in the start stage. The mode byte is 2 in both.
        payload[1] = 1;

        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);

        // As in the start stage, the relay packet is queued only when mIsTws is set. Both
        // packets share TAG, so the map keeps the relay one.
        if (mIsTws) {
            cmd = new RacePacket((byte) 0x5A, mRelayRaceId, payload);
            cmd = createWrappedRelayPacket(cmd);
            mCmdPacketQueue.offer(cmd);
            mCmdPacketMap.put(TAG, cmd);
        }

        // extend the response timeout while this stage runs
        mMmiMgr.setRespTimeout(5 * 12 * 1000);

    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mStatusCode = 0;

        // Brings the 60000 ms (5 × 12 × 1000) timeout back down to 1000 ms.
        mMmiMgr.setRespTimeout(1000);
    }
}
