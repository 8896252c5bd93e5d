package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_11_DiffFlashPartitionEraseStorage;

import java.util.HashMap;

/**
 * FotaStage_11_DiffFlashPartitionEraseStorage over the agent's table of a TWS pair (the table the
 * program stage writes).
 */
public class FotaStage_21_TwsDiffFlashPartitionEraseStorage extends FotaStage_11_DiffFlashPartitionEraseStorage {
    public FotaStage_21_TwsDiffFlashPartitionEraseStorage(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
    }

    @Override
    protected HashMap<String, PARTITION_DATA> partitionTable() {
        return mOtaMgr.checkAgentIsRight() ? gTwsRightDeviceDiffPartitions : gTwsLeftDeviceDiffPartitions;
    }
}
