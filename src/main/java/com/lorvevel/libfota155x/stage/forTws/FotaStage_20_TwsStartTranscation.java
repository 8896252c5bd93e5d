/*
 * Sends one TWS start command with no payload and stores it under TAG. This class does not
 * override response parsing, so responses go to the FotaStage handling it inherits.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_20_TwsStartTranscation extends FotaStage {

    public FotaStage_20_TwsStartTranscation(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "20_TwsStartTranscation";
        mRaceId = 7184;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.TwsStartTranscation;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmdPacket;
        cmdPacket = new RacePacket((byte) 90, mRaceId, null);
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }
}
