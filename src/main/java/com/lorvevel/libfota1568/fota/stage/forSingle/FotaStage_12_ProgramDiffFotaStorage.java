/*
 * Reuses the TWS program stage for a single device by overriding only tableToProgram, so the
 * pieces it programs come from gSingleDeviceDiffPartitions.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_22_TwsProgramDiffFotaStorage;

import java.util.HashMap;

/**
 * FotaStage_22_TwsProgramDiffFotaStorage over the single device's table (gSingleDeviceDiffPartitions).
 */
public class FotaStage_12_ProgramDiffFotaStorage extends FotaStage_22_TwsProgramDiffFotaStorage {
    public FotaStage_12_ProgramDiffFotaStorage(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
    }

    @Override
    protected HashMap<String, PARTITION_DATA> tableToProgram(HashMap<String, PARTITION_DATA> agentTable) {
        // The agentTable argument is ignored; the shared single-device table itself is returned,
        // not a copy.
        return gSingleDeviceDiffPartitions;
    }
}
