/*
 * Callback contract through which the OTA manager reports each stage to the client app. It covers
 * status, error, completion and interruption texts, each role's state, battery, transmit interval
 * and version, the agent's side, role handover, progress counts, and the next available single or
 * dual action with its info.
 */
package com.lorvevel.libfota1568.fota;

import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.SingleActionEnum;
import com.lorvevel.libfota1568.fota.fotaInfo.DualFotaInfo;
import com.lorvevel.libfota1568.fota.fotaInfo.SingleFotaInfo;

/**
 * Stage-level reports of LorvevelRaceOtaMgr (status texts, states, versions, batteries, progress).
 */
public interface OnLorvevelFotaStatusClientAppListener {
    void notifyStatus(String status);

    void notifyError(String error);

    void notifyCompleted(String msg);

    void notifyInterrupted(String msg);

    /**
     * The role is a raw byte, and the state comes both as text and as its numeric code.
     */
    void notifyStateEnum(byte role, String state, int stateCode);

    void notifyBatterLevelLow();

    void notifyClientExistence(boolean isExisting);

    void onBatteryStatusReceived(byte role, int level);

    void onTransmitIntervalUpdated(byte role, short intervalMs);

    void onVersionReceived(byte role, String version);

    void onRHO();

    void onFotaComplete();

    /**
     * The stage counts and the task counts are separate, so a client can show the overall position
     * and the progress within the current stage together.
     */
    void onProgressUpdated(String currentStage, int completedStageCount, int totalStageCount, int completedTaskCount, int totalTaskCount);

    void onAgentChannelReceived(boolean isRightSide);

    void onAvailableDualActionUpdated(DualActionEnum actionEnum);

    void onDualFotaInfoUpdated(DualFotaInfo info);

    void onAvailableSingleActionUpdated(SingleActionEnum actionEnum);

    void onSingleFotaInfoUpdated(SingleFotaInfo info);
}
