package com.lorvevel.sdk.api.control;

import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;

import java.util.List;

/**
 * Device control of the connected chip. Each request is queued as a flow; its result comes to the listener.
 */
public interface LorvevelDeviceControl {
    void getTwsConnectStatus(LorvevelDeviceListener listener);

    void getDeviceInfo(LorvevelDeviceListener listener);

    void setDeviceName(String deviceName, LorvevelDeviceListener listener);

    void getFindMyBuds(LorvevelDeviceListener listener);

    void setFindMyBuds(int targetDeviceChannel, int behavior, LorvevelDeviceListener listener);

    void getRunningOTAInfo(LorvevelDeviceListener listener);

    void getAncSetting(LorvevelDeviceListener listener);

    void setAncSetting(LorvevelAncSettings ancSettings, boolean saveOrNot, LorvevelDeviceListener listener);

    void getMultiAIStatus(LorvevelDeviceListener listener);

    void setMultiAIStatus(int index, LorvevelDeviceListener listener);

    void getGestureStatus(int gesture, LorvevelDeviceListener listener);

    void resetGestureStatus(int gesture, LorvevelDeviceListener listener);

    void setGestureStatus(List<LorvevelGestureSettings> gestureSettingsList, LorvevelDeviceListener listener);

    void getSealingStatus(LorvevelDeviceListener listener);

    void getBatteryInfo(LorvevelDeviceListener listener);

    void getSmartSwitchStatus(LorvevelDeviceListener listener);

    void setSmartSwitchStatus(int musicSettings, LorvevelDeviceListener listener);

    void getTouchStatus(LorvevelDeviceListener listener);

    void setTouchStatus(int touchOnOff, LorvevelDeviceListener listener);

    void getShareModeState(LorvevelDeviceListener listener);

    void setShareMode(byte shareModeOnOff, LorvevelDeviceListener listener);

    void sendCustomCommand(LorvevelCmdSettings cmdSettings, LorvevelDeviceListener listener);

    void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener);

    void stopAncUserTrigger(LorvevelDeviceListener listener);

    void restoreAncUserTriggerCoef(LorvevelDeviceListener listener);

    void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener);

    void getEarCanalCompensationStatus(LorvevelDeviceListener listener);

    void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo settings, LorvevelDeviceListener listener);

    void getAutoPlayPauseStatus(LorvevelDeviceListener listener);

    void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener);

    void getAutoPowerOffStatus(LorvevelDeviceListener listener);

    void setAutoPowerOffStatus(int autoPowerOff, LorvevelDeviceListener listener);

    void getEnvironmentDetectionInfo(LorvevelDeviceListener listener);

    void getEnvironmentDetectionStatus(LorvevelDeviceListener listener);

    void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener listener);

    void getUserUnawareStatus(LorvevelDeviceListener listener);

    void setUserUnawareStatus(int status, LorvevelDeviceListener listener);

    /** The MMI manager of the chip (libmmi, libmmi1562 or libmmi1568). */
    LorvevelMgrInterface getLorvevelMmiMgr();
}
