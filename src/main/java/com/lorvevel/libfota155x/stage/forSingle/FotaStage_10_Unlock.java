/*
 * Queues one packet whose single-byte payload is PROTECT_BIT_UNLOCK and keys it in the command map
 * by the stage tag; no response parsing is overridden here.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_10_Unlock extends FotaStage{

    static final byte PROTECT_BIT_UNLOCK = 0;

    public FotaStage_10_Unlock(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "10_Unlock";
        mRaceId = 0x0702;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        RacePacket racePacket = new RacePacket((byte) 90, mRaceId, new byte[]{PROTECT_BIT_UNLOCK});
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }
}
