/*
 * Queues a single command packet with no payload and records it in the command map under the stage
 * tag; it overrides no response parsing, so replies go through the behaviour inherited from the
 * base stage class.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_11_StartTranscation extends FotaStage {
    public FotaStage_11_StartTranscation(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "11_StartTranscation";
        mRaceId = 0x1C0A;
        mRaceRespType = 91;
        mFotaStageIndex = FotaStageEnum.StartTranscation;
    }

    @Override
    public void genRacePackets() {
        RacePacket racePacket = new RacePacket((byte) 90, mRaceId, null);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }
}
