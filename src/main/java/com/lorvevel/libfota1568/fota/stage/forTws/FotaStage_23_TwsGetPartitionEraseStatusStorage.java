package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;

/**
 * Non-Ext flow variant of FotaStage_23_TwsGetPartitionEraseStatusStorageExt: the same queries, in chunks of mIntExtPartLen.
 */
public class FotaStage_23_TwsGetPartitionEraseStatusStorage extends FotaStage_23_TwsGetPartitionEraseStatusStorageExt {
    public FotaStage_23_TwsGetPartitionEraseStatusStorage(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
    }
}
