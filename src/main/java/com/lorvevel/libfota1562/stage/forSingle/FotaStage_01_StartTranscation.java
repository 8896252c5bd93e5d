/*
 * Sends one 0x1C0A command with no payload to open a FOTA transaction; the base class marks it
 * Success on status 0 and NotSend otherwise.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;

/**
 * Opens a FOTA transaction on the earbud (0x1C0A, no payload).
 */
public class FotaStage_01_StartTranscation extends FotaStage {
    public FotaStage_01_StartTranscation(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "01_StartTranscation";
        mRaceId = 0x1C0A;
        // Reply type 0x5B, which isExpectedResp requires along with the race id.
        mRaceRespType = 0x5B;
        mFotaStageIndex = FotaStageEnum.StartTranscation;
    }

    @Override
    public void genRacePackets() {
        placeCmd(new RacePacket((byte) 0x5A, 0x1C0A, null));
    }
}
