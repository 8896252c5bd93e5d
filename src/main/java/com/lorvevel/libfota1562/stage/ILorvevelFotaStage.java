/*
 * Declares what a FOTA step must offer: starting and stopping it, feeding it replies, reading its
 * progress and error outcome, and driving its command queue and retries; FotaStage implements
 * every method.
 */
package com.lorvevel.libfota1562.stage;

import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;

/**
 * One step of a FOTA flow as Lorvevel1562FotaMgr drives it.
 */
public interface ILorvevelFotaStage {
    void start();

    void stop();

    boolean isStopped();

    boolean isWaitingResp();

    boolean isExpectedResp(int raceId, int raceType, byte[] packet);

    void handleResp(int raceId, byte[] packet, int raceType);

    boolean isRespStatusSuccess();

    boolean isErrorOccurred();

    FotaErrorEnum getErrorCode();

    FotaStageEnum getFotaStageIndex();

    boolean isCompleted();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    boolean isCmdQueueEmpty();

    int getWaitingRespCount();

    byte getRespType();

    void pollCmdQueue();

    void prePoolCmdQueue();

    /**
     * In FotaStage this re-queues each unanswered command with a raised retry count and returns
     * true once one has used up its retries.
     */
    boolean isRetryUpToLimit();
}
