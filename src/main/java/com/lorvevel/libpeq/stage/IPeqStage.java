package com.lorvevel.libpeq.stage;

/**
 * A PEQ stage as LorvevelPeqMgr runs it: one command, one expected response.
 */
public interface IPeqStage {
    /** Builds the command (wrapped for the partner when relayed) and hands it to the scheduler. */
    void start();

    boolean isExpectedResp(int raceId, int raceType, byte[] packet);

    void handleResp(int raceId, byte[] packet, int raceType);

    boolean isCompleted();

    String getSimpleName();
}
