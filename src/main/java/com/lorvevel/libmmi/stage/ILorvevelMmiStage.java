package com.lorvevel.libmmi.stage;

/**
 * A stage as the MMI managers run it: started, matched against responses, retried or stopped.
 */
public interface ILorvevelMmiStage {
    void start();

    boolean isWaitingResp();

    boolean isExpectedResp(int raceId, int raceType, byte[] packet);

    void handleResp(int raceId, byte[] packet, int raceType);

    boolean isRespStatusSuccess();

    boolean doRetry();

    boolean isStopWhenFail();

    boolean isCustomizedStage();

    String getSimpleName();
}
