/*
 * Writes one NV key and its value by building a RaceCmdWriteNv and queuing it through placeCmd,
 * then marks it Success or NotSend from the response status. The response timeout is raised to
 * 5000 when the command is generated. It is set back to 1000 once any response is parsed, so the
 * two calls pair up across genRacePackets and parsePayloadAndCheckCompeted.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdWriteNv;
import com.lorvevel.libmmi.LorvevelMmiMgr;

/**
 * Writes a Key/Value to non-volatile storage
 */
public class MmiStage_WriteNV extends MmiStage {

    private int mNvKey;
    private byte[] mNvValue;

    public MmiStage_WriteNV(LorvevelMmiMgr mgr, int nvKey, byte[] nvValue, int retryCount) {
        super(mgr);
        this.init(nvKey, nvValue);
        // Assigned after init so the explicit retry count is kept.
        super.mMaxRetry = retryCount;
    }

    public MmiStage_WriteNV(LorvevelMmiMgr mgr, int nvKey, byte[] nvValue) {
        super(mgr);
        this.init(nvKey, nvValue);
    }

    void init(int nvKey, byte[] nvValue) {
        super.mRaceId = 2561;
        super.mRaceRespType = 91;
        this.mNvKey = nvKey;
        this.mNvValue = nvValue;
        this.mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        RaceCmdWriteNv cmd = new RaceCmdWriteNv(this.mNvKey, this.mNvValue);
        // placeCmd is dispatched dynamically, so a subclass that overrides it, such as the relay
        // stage, queues its wrapped packet instead.
        this.placeCmd(cmd);
        // The longer timeout stays in effect until a response is parsed.
        super.mMmiMgr.setRespTimeout(5000);
    }

    @Override
    protected void placeCmd(RacePacket cmdPacket) {
        this.mCmdPacketQueue.offer(cmdPacket);
        this.mCmdPacketMap.put(this.TAG, cmdPacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int raceType) {
        gLogger.d(TAG, "RACE_NVKEY_WRITEFULLKEY resp status: " + statusCode);

        RacePacket cmdPacket = this.mCmdPacketMap.get(this.TAG);
        if (statusCode == 0) {
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

        // Runs on both branches, so the shorter timeout is restored whatever the status.
        super.mMmiMgr.setRespTimeout(1000);
    }

}
