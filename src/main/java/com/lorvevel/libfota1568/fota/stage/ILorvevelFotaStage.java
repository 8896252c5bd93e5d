package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;

import java.util.LinkedList;

/**
 * One step of a 1568 firmware update as LorvevelRaceOtaMgr drives it: it sends its commands,
 * takes the matching responses and tells which later stages may be skipped.
 */
public interface ILorvevelFotaStage {
    /**
     * Which group of later stages a completed stage lets the manager drop.
     */
    enum SKIP_TYPE {
        None,
        All_stages,
        Compare_stages,
        Erase_stages,
        Program_stages,
        CompareErase_stages,
        Client_Erase_stages,
        Sinlge_StateUpdate_stages,
        WritePartnerStateCheckIntegrity_stages
    }

    void start();

    void stop();

    boolean isStopped();

    boolean isExpectedResp(int raceId, int raceType);

    /**
     * @return false when the response was not taken (a duplicate or not for this stage)
     */
    boolean handleResp(int raceId, byte[] packet, int raceType);

    boolean isRespStatusSuccess();

    byte getStatus();

    boolean isErrorOccurred();

    LorvevelFotaErrorEnum getErrorCode();

    boolean isCompleted();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    SKIP_TYPE getSkipType();

    LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE skipType);

    boolean isCmdQueueEmpty();

    int getWaitingRespCount();

    byte getRespType();

    int getRaceID();

    int getRspTimeoutMs();

    void pollCmdQueue();

    void prePoolCmdQueue();

    boolean isRetryUpToLimit();
}
