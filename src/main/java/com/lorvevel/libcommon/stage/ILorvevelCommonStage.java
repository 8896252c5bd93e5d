/*
 * Methods through which a manager drives one step. It starts the step, sends its queued commands,
 * offers it responses to match and handle, and reads back completion, retry, stop, progress and
 * error state.
 */
package com.lorvevel.libcommon.stage;

/** A step of LorvevelCommonMgr's flow: sends its RACE commands and judges the responses. */
public interface ILorvevelCommonStage {
    boolean isStopWhenFail();

    void start();

    void pollCmdQueue();

    void prePoolCmdQueue();

    void handleResp(int raceId, byte[] packet, int raceType);

    boolean isCompleted();

    boolean isCmdQueueEmpty();

    boolean isRetryUpToLimit();

    byte getRespType();

    boolean isExpectedResp(int raceId, int raceType, byte[] packet);

    boolean isRespStatusSuccess();

    byte getStatus();

    void stop();

    boolean isStopped();

    int getTotalTaskCount();

    int getCompletedTaskCount();

    boolean isErrorOccurred();

    String getErrorReason();

    String getSimpleName();

    boolean doRetry();

    boolean isWaitingResp();
}
