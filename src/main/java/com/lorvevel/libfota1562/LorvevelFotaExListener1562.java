package com.lorvevel.libfota1562;

/**
 * FOTA events of LorvevelFotaMgrEx1562 for the SDK layer, fanned out by LorvevelFotaExListenerMgr.
 */
public interface LorvevelFotaExListener1562 {
    void onProgressChanged(int role, int progress);

    void onTransferCompleted();

    void onCompleted();

    void onFailed(int stageEnum, int errorEnum);

    void onAgentChannelReceived(boolean isRightSide);

    void onDeviceRebooted();
}
