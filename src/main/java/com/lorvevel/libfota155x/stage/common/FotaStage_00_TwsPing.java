/*
 * Pings one side of a TWS pair and keeps a count of missed replies that all instances share.
 * genRacePackets runs the base behaviour first, then queues a ping with payload [1, recipient].
 * The first successful reply resets the counter and marks the packet Success. updateCounter adds
 * one and returns the new count, and resetCounter sets it back to zero.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class FotaStage_00_TwsPing extends FotaStage {
    /**
     * This hides the inherited TAG field, so both the map key and the log tag in this class are
     * this constant.
     */
    private static final String TAG = "FotaStageTwsPing";
    /**
     * The counter is static, so all instances share it. Because it is atomic, increments from
     * several threads are not lost.
     */
    public static AtomicInteger mCounterOfNoResp = new AtomicInteger(0);
    private byte mRecipient = AgentPartnerEnum.AGENT.getId();

    public FotaStage_00_TwsPing(LorvevelRaceOtaMgr otaMgr, byte recipient) {
        super(otaMgr);

        mRaceId = 7195;
        mRecipient = recipient;

        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        super.genRacePackets();

        // ping command
        RacePacket startCommand = new RacePacket((byte) 90, 7195);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // payload
        bos.write(1);
        bos.write(mRecipient);

        startCommand.setPayload(bos.toByteArray());

        mCmdPacketQueue.offer(startCommand);
        mCmdPacketMap.put(TAG, startCommand);
    }


    @Override
    public void parsePayloadAndCheckCompeted(int race_id, byte[] response_packet, byte status_code, int race_type) {
        gLogger.d(TAG, "RACE_FOTA_PING resp status: " + status_code);

        // A non-zero status is ignored entirely: the packet is neither marked for resending nor
        // counted.
        if(status_code != 0) return;

        RacePacket cmdPkt = mCmdPacketMap.get(TAG);

        // After the first successful reply, later ones leave both the counter and the status
        // alone.
        if(cmdPkt.getPacketStatusEnum() != PacketStatusEnum.Success) {
            // wait for first resp
            resetCounter();
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
        }
    }

    public static void resetCounter() {
        mCounterOfNoResp.set(0);
    }

    public static int updateCounter() {
        return mCounterOfNoResp.addAndGet(1);
    }
}
