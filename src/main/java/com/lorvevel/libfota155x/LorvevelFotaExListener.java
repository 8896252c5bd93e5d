package com.lorvevel.libfota155x;

/**
 * FOTA events of LorvevelFotaMgrEx for the SDK layer, fanned out by LorvevelFotaExListenerMgr.
 */
public interface LorvevelFotaExListener {
    void onProgressChanged(int role, int progress);

    void onTransferCompleted();

    void onCompleted();

    void onFailed(int stageEnum, int errorEnum);

    void onRhoNotification(int status);

    void onAgentChannelReceived(boolean isRightSide);

    void onDeviceRebooted();
}
