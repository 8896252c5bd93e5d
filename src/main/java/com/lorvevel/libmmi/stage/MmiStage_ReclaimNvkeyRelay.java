/*
 * Reuses the parent's reclaim command but sends it wrapped for relay. init replaces the outer race
 * id and response type and records the inner id and type in the relay fields. placeCmd then queues
 * the wrapped packet instead of the plain one.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

/**
 * Relays a Race Command {@link MmiStage_ReclaimNvkey} to partner device
 */
public class MmiStage_ReclaimNvkeyRelay extends MmiStage_ReclaimNvkey {

    public MmiStage_ReclaimNvkeyRelay(LorvevelMmiMgr mgr, short reclaimSize, int retryCount) {
        super(mgr, reclaimSize);
        // init runs after the parent constructor, so its ids replace any the parent set.
        this.init();
        // Assigned last, so the caller's retry count overrides any default.
        super.mMaxRetry = retryCount;
    }

    public MmiStage_ReclaimNvkeyRelay(LorvevelMmiMgr mgr, short reclaimSize) {
        super(mgr, reclaimSize);
        this.init();
    }

    void init() {
        super.mRaceId = 3329;
        super.mRaceRespType = 93;

        super.mRelayRaceId = 2563;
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
