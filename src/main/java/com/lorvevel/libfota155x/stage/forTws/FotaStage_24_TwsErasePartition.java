/*
 * Erase stage for a TWS pair that reuses the single-device erase logic and only changes which
 * table it erases: the right-side table when the agent reports being the right earbud, the
 * left-side table otherwise. The constructor gives it its own log tag and stage index.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_14_ErasePartition;

import java.util.HashMap;

/**
 * FotaStage_14_ErasePartition over the agent's partition table of a TWS pair.
 */
public class FotaStage_24_TwsErasePartition extends FotaStage_14_ErasePartition {
    public FotaStage_24_TwsErasePartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "24_TwsErasePartition";
        mFotaStageIndex = FotaStageEnum.TwsErasePartition;
    }

    @Override
    protected HashMap<String, PARTITION_DATA> partitionTable() {
        return mOtaMgr.checkAgentIsRight() ? gTwsRightDeviceDiffPartitions : gTwsLeftDeviceDiffPartitions;
    }
}
