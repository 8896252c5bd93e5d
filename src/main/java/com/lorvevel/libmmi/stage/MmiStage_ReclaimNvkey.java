package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Asks the device to reclaim NV space (0x0A03) for a value of mReclaimSize bytes before it is
 * written.
 */
public class MmiStage_ReclaimNvkey extends MmiStage {

    private final short mReclaimSize;

    public MmiStage_ReclaimNvkey(LorvevelMmiMgr mgr, short reclaimSize) {
        super(mgr);
        mRaceId = 0x0A03;
        mRaceRespType = 0x5B;
        mReclaimSize = reclaimSize;
    }

    public MmiStage_ReclaimNvkey(LorvevelMmiMgr mgr, short reclaimSize, int maxRetry) {
        this(mgr, reclaimSize);
        mMaxRetry = maxRetry;
    }

    @Override
    public void genRacePackets() {
        placeCmd(new RacePacket((byte) 0x5A, 0x0A03, Converter.shortToBytes(mReclaimSize)));
    }

    /** The relay variant overrides this to wrap the command. */
    @Override
    protected void placeCmd(RacePacket cmd) {
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        mCmdPacketMap.get(TAG).setPacketStatusEnum(status == 0 ? PacketStatusEnum.Success : PacketStatusEnum.NotSend);
    }
}
