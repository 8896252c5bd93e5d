package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;

/**
 * Ext flow variant of FotaStage_14_ComparePartitionV2Storage; the comparison itself is the same.
 */
public class FotaStage_14_ComparePartitionV2StorageExt extends FotaStage_14_ComparePartitionV2Storage {
    public FotaStage_14_ComparePartitionV2StorageExt(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
    }
}
