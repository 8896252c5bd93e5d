/*
 * Callbacks an app implements to follow a FOTA run: failures carrying stage and error codes,
 * status and end texts, battery and version reads, the actions now available, the info gathered by
 * a dual or single query, progress counts and file-system results.
 */
package com.lorvevel.libfota1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;

/**
 * Detailed FOTA events of Lorvevel1562FotaMgr, fanned out by Lorvevel1562FotaListenerMgr.
 */
public interface Lorvevel1562FotaListener {
    void notifyError(int stageEnum, int errorEnum, String errorMsg);

    void notifyStatus(String msg);

    void notifyCompleted(String msg);

    void notifyInterrupted(String msg);

    void onBatteryStatusReceived(byte role, int level);

    void onAvailableDualActionUpdated(FotaDualActionEnum actionEnum);

    void onAvailableSingleActionUpdated(FotaSingleActionEnum actionEnum);

    void onDualFotaInfoUpdated(FotaDualInfo info);

    void onSingleFotaInfoUpdated(FotaSingleInfo info);

    /**
     * The manager passes the current stage's simple class name, the stage counts of the running
     * flow and the task counts of that stage.
     */
    void onProgressUpdated(String stage, int completedStageCount, int totalStageCount,
                           int completedTaskCount, int totalTaskCount);

    void onFileSystemTypeReceived(boolean isNeedToUpgrade);

    void onFileSystemVersionReceived(AgentPartnerEnum role, String fileSystemVersion);
}
