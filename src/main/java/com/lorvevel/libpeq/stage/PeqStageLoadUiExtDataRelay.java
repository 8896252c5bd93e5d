/*
 * Runs the same NV read and 26-byte parsing as its parent. It differs only in its log tag and in
 * setting the inherited mIsRelay flag after the parent constructor has run.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libpeq.LorvevelPeqMgr;

public class PeqStageLoadUiExtDataRelay extends PeqStageLoadUiExtData {
    public PeqStageLoadUiExtDataRelay(LorvevelPeqMgr mgr, byte[] queryId)
    {
        super(mgr, queryId);
        TAG = "PeqStageLoadUiExtDataRelay";
        mIsRelay = true;
    }
    public  PeqStageLoadUiExtDataRelay(LorvevelPeqMgr mgr, byte[] queryId, boolean isNeedCallback)
    {
        super(mgr, queryId, isNeedCallback);
        TAG = "PeqStageLoadUiExtDataRelay";
        mIsRelay = true;
    }
}
