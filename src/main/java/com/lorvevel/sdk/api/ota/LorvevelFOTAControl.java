/*
 * Declares the firmware update control of one connected device: callers read the device, status
 * and progress, ask for firmware and ROFS information per target, start and stop a data transfer,
 * apply the new firmware and destroy the control.
 */
package com.lorvevel.sdk.api.ota;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.FotaStatus;

/**
 * Firmware update of the connected chip.
 */
public interface LorvevelFOTAControl {

    /**
     * Receives status changes and progress values; one is passed to startDataTransfer, and others
     * are added and removed through the register methods.
     */
    interface LorvevelFOTAStatusListener {
        void onFotaStatusChanged(FotaStatus fotaStatus);

        void onFotaProgressChanged(int progress);
    }

    LorvevelDevice getDevice();

    FotaStatus getOTAStatus();

    int getCurrentProgress();

    FotaInfo requestDFUInfo();

    FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget);

    RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTarget);

    void preTransferInit();

    boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener);

    boolean stopDataTransfer();

    void postTransferCleanup();

    boolean applyNewFirmware(int batteryLevelThrd);

    void registerOTAStatusListener(LorvevelFOTAStatusListener listener);

    void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener);

    void destroy();
}
