package com.lorvevel.libanc.stage;

import com.lorvevel.libmmi.stage.ILorvevelMmiStage;

/**
 * An ANC stage: what LorvevelAncMgr runs (the MMI stage contract) plus the queue and progress
 * state AncStage keeps.
 */
public interface ILorvevelAncStage extends ILorvevelMmiStage {
    void pollCmdQueue();

    void prePoolCmdQueue();

    boolean isCompleted();

    boolean isCmdQueueEmpty();

    boolean isRetryUpToLimit();

    byte getRespType();

    byte getStatus();

    void stop();

    boolean isStopped();

    int getTotalTaskCount();

    int getCompletedTaskCount();

    boolean isErrorOccurred();

    String getErrorReason();
}
