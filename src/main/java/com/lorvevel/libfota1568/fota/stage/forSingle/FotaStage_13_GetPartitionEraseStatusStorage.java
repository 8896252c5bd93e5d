package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;

/**
 * Non-Ext flow variant of FotaStage_13_GetPartitionEraseStatusStorageExt: the same queries, in chunks of mIntExtPartLen.
 */
public class FotaStage_13_GetPartitionEraseStatusStorage extends FotaStage_13_GetPartitionEraseStatusStorageExt {
    public FotaStage_13_GetPartitionEraseStatusStorage(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
    }
}
