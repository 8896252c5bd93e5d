/*
 * Builds and queues one command that carries a filter byte and an optional mode byte, then turns
 * the reply into a listener callback and a packet status. The constructor used decides whether the
 * mode byte is sent. genRacePackets puts the packet in mCmdPacketQueue and also in mCmdPacketMap
 * under TAG. parsePayloadAndCheckCompeted looks that packet up by TAG, so it expects
 * genRacePackets to have run first.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageAncOn extends MmiStage {

    /**
     * Set only by the constructors; decides whether mMode goes into the payload, so the payload is
     * 4 bytes without a mode and 5 bytes with one.
     */
    private boolean mHasModeParam = false;
    /**
     * Always written as the last payload byte; nothing in this class changes it.
     */
    private byte syncMode = 0x01;
    private byte mFilter;
    private byte mMode;

    public MmiStageAncOn(LorvevelMmiMgr mgr, byte filter) {
        super(mgr);

        this.mHasModeParam = false;

        this.mFilter = filter;

        this.mRaceId = 0x0e06;
        this.mRaceRespType = 0x5B;
    }

    public MmiStageAncOn(LorvevelMmiMgr mgr, byte filter, byte mode) {
        super(mgr);

        this.mHasModeParam = true;

        this.mFilter = filter;
        this.mMode = mode;

        this.mRaceId = 0x0e06;
        this.mRaceRespType = 0x5B;
    }

    /*
    Payload: 00 0A [mFilter] [mMode, if given] [syncMode]
     */
    @Override
    public void genRacePackets() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x00);
        bos.write(0x0a);
        bos.write(mFilter);
        // Example: filter 0x01 with mode 0x02 gives 00 0A 01 02 01, while the one-filter
        // constructor gives 00 0A 01 01.
        if (mHasModeParam) {
            bos.write(mMode);
        }
        bos.write(syncMode);
        byte[] payload = bos.toByteArray();
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        // Keyed by TAG so the response handler can fetch this same packet; a second call replaces
        // the entry.
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // Index 7 must hold 0x0a, the value written as the second payload byte; any other reply is
        // ignored and leaves the packet status unchanged.
        if (packet[7] != 0x0a) {
            return;
        }

        gLogger.d(TAG, "MmiStageAncOn resp status: " + status);
        // filters 0x09 ~ 0x0b are pass-through modes
        if (mFilter == 0x09 || mFilter == 0x0a || mFilter == 0x0b) {
            gLorvevelMmiListenerMgr.notifyPassThrough(status);
        } else {
            gLorvevelMmiListenerMgr.notifyAncTurnOn(status);
        }
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Zero status marks the stored packet Success and any other value marks it NotSend; both
        // run after the listener has already been given the raw status.
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
