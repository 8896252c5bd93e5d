package com.lorvevel.libmmi;

/**
 * Told instead of the shared listeners when a stage queued by startCustomizedMmiStages stops or
 * times out.
 */
public interface LorvevelCustomizedApiListener {
    void onStopped(String stageName);

    void onRspTimeout(String stageName);
}
