package com.lorvevel.libfota1568.fota;

import com.lorvevel.libbase.constant.AgentPartnerEnum;

/**
 * Progress and outcome of a 1568 firmware update, raised by LorvevelFotaMgr1568.
 */
public interface LorvevelFotaListener {
    void onProgressChanged(int progress, AgentPartnerEnum role);

    void onTransferStartNotification();

    void onTransferCompleted();

    void onCompleted();

    void onFailed(LorvevelFotaErrorEnum errorEnum);

    void onRhoNotification();

    void onRhoCompleted();

    void onDeviceRebooted();
}
