/*
 * Reuses the TWS write-flash stage with its own tag and stage index, changing only the table it
 * programs: tableToProgram ignores the agent table it receives and returns the single-device
 * table.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_25_TwsWriteFlash;

import java.util.HashMap;

/**
 * FotaStage_25_TwsWriteFlash over the single device's table (gSingleDeviceDiffPartitions).
 */
public class FotaStage_15_WriteFlash extends FotaStage_25_TwsWriteFlash {
    public FotaStage_15_WriteFlash(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "15_WriteFlash";
        mFotaStageIndex = FotaStageEnum.WriteFlash;
    }

    @Override
    protected HashMap<String, PARTITION_DATA> tableToProgram(HashMap<String, PARTITION_DATA> agentTable) {
        return gSingleDeviceDiffPartitions;
    }
}
