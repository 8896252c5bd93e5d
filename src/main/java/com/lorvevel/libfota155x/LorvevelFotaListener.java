/*
 * Callbacks through which the FOTA flow reports errors, status text, completion and interruption.
 * It also reports per-role state, versions and battery, the suggested next action and progress.
 */
package com.lorvevel.libfota155x;

import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;

/**
 * Detailed FOTA events of LorvevelRaceOtaMgr, fanned out by LorvevelFotaListenerMgr.
 */
public interface LorvevelFotaListener {
    void notifyError(int stageEnum, int errorEnum, String errorMsg);

    void notifyStatus(String msg);

    void notifyCompleted(String msg);

    void notifyInterrupted(String msg);

    void notifyPartnerTransferComplete();

    void notifyStateEnum(byte role, String state, int stateCode);

    void notifyBatterLevelLow();

    void onVersionReceived(byte role, String version);

    /**
     * TWS and single-device flows report their next action through separate callbacks, each with
     * its own enum.
     */
    void onAvailableDualActionUpdated(FotaDualActionEnum actionEnum);

    void onAvailableSingleActionUpdated(FotaSingleActionEnum actionEnum);

    /**
     * Progress is given at two levels, stages and tasks, each as completed out of total, plus an
     * overall figure.
     */
    void onProgressUpdated(String currentStage, int completedStageCount, int totalStageCount,
                           int completedTaskCount, int totalTaskCount, int overallProgress);

    void onModelNameReceived(String modelName);

    void onBatteryStatusReceived(byte role, int batteryStatus);

    void onAgentChannelReceived(boolean isRightSide);

    void onRhoNotification(int status);
}
