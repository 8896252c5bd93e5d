package com.lorvevel.sdk;

import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;

/**
 * Reads the SDK needs before the chip type is known: chip settings (chip name) and device type.
 */
public interface CommonControl {
    void getChipSettings(LorvevelDeviceListener lorvevelDeviceListener);

    void getDeviceType(LorvevelDeviceListener lorvevelDeviceListener);

    LorvevelCommonMgr getLorvevelCommonMgr();
}
