/*
 * Sends a ping to one chosen earbud and counts missed replies in a counter that every instance
 * shares. genRacePackets builds a two-byte payload and queues the packet under TAG, and
 * parsePayloadAndCheckCompeted marks it answered on a zero status. Any zero-status reply sets the
 * shared counter back to zero, and updateCounter raises it by one.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class FotaStageTwsPing extends FotaStage {
    private static final String TAG = "FotaStageTwsPing";
    /**
     * Static, so every ping stage adds to and clears one shared count.
     */
    public static AtomicInteger mCounterOfNoResp = new AtomicInteger(0);
    private byte mRecipient = 0;

    public FotaStageTwsPing(LorvevelRaceOtaMgr otaMgr, byte recipient) {
        super(otaMgr);
        mRaceId = 0x1C1B;
        mRecipient = recipient;
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        super.genRacePackets();

        // TWS_PING
        RacePacket cmdPacket = new RacePacket((byte) 0x5A, 0x1C1B);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Payload is the byte 1 followed by the recipient byte, for example recipient 2 gives {1,
        // 2}.
        baos.write(1);
        baos.write(mRecipient);
        cmdPacket.setPayload(baos.toByteArray());

        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packets, byte status, int raceType) {
        gLogger.d(TAG, "RACE_FOTA_PING resp status: " + status);
        if (status != 0) {
            // A failed status returns false without setting an error code, so the counter is left
            // as it is.
            return false;
        }

        // The reset comes before the repeat check, so even a repeat success reply clears the
        // count.
        resetCounter();

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        if (racePacket.isRespStatusSuccess()) {
            return false;
        }

        racePacket.setIsRespStatusSuccess();
        return true;
    }

    public static void resetCounter() {
        mCounterOfNoResp.set(0);
    }

    public static int updateCounter() {
        // Returns the new count, for example 3 after three calls with no reset between them.
        return mCounterOfNoResp.addAndGet(1);
    }
}
