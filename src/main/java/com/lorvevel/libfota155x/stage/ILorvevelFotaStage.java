package com.lorvevel.libfota155x.stage;

import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;

import java.util.LinkedList;

/**
 * One step of a FOTA flow as LorvevelRaceOtaMgr drives it: start, feed responses, ask whether it
 * completed and which later stages it lets the flow skip.
 */
public interface ILorvevelFotaStage {
    enum SKIP_TYPE {
        None,
        All_stages,
        Compare_stages,
        Erase_stages,
        Program_stages,
        CompareErase_stages,
        Partner_Erase_stages,
        Single_StateUpdate_stages
    }

    void start();

    void stop();

    boolean isStopped();

    boolean isWaitingResp();

    boolean isExpectedResp(int raceId, int raceType, byte[] packet);

    void handleResp(int raceId, byte[] packet, int raceType);

    boolean isRespStatusSuccess();

    boolean isErrorOccurred();

    FotaErrorEnum getErrorCode();

    String getErrorMsg();

    FotaStageEnum getFotaStageIndex();

    boolean isCompleted();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    SKIP_TYPE getSkipType();

    SKIP_TYPE getPartnerSkipType();

    LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE type);

    boolean isCmdQueueEmpty();

    int getWaitingRespCount();

    byte getRespType();

    void pollCmdQueue();

    void prePoolCmdQueue();

    boolean isRetryUpToLimit();
}
