package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;

/**
 * Ext flow variant of FotaStage_24_TwsComparePartitionV2Storage; the comparison itself is the same.
 */
public class FotaStage_24_TwsComparePartitionV2StorageExt extends FotaStage_24_TwsComparePartitionV2Storage {
    public FotaStage_24_TwsComparePartitionV2StorageExt(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
    }
}
