/*
 * Sends the same NV write as its parent but wrapped for relay. init replaces the outer race id and
 * response type and stores the inner write id and type in the relay fields. placeCmd queues the
 * wrapped packet, while the parent's genRacePackets, response handling and timeout changes are
 * reused.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

/**
 * Relays a Race Command {@link MmiStage_WriteNV} to partner device
 */
public class MmiStage_WriteNVRelay extends MmiStage_WriteNV {

    public MmiStage_WriteNVRelay(LorvevelMmiMgr mgr, int nvKey, byte[] nvValue, int retryCount) {
        // Calls the parent constructor without a retry count, then sets mMaxRetry here after init.
        super(mgr, nvKey, nvValue);
        this.init();
        super.mMaxRetry = retryCount;
    }

    public MmiStage_WriteNVRelay(LorvevelMmiMgr mgr, int nvKey, byte[] nvValue) {
        super(mgr, nvKey, nvValue);
        this.init();
    }

    void init() {
        super.mRaceId = 3329;
        super.mRaceRespType = 93;

        super.mRelayRaceId = 2561;
        super.mRelayRaceRespType = 91;
        super.mIsRelay = true;
    }

    @Override
    protected void placeCmd(RacePacket cmdPacket) {
        RacePacket pkt = this.createWrappedRelayPacket(cmdPacket);
        this.mCmdPacketQueue.offer(pkt);
        this.mCmdPacketMap.put(this.TAG, pkt);
    }

}
