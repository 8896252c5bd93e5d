package com.lorvevel.libmmi1568;

/**
 * Callbacks that LorvevelMmiListenerMgr sends to every registered listener. Each event reaches all
 * listeners, not only one of them.
 */
public interface LorvevelMmiListener1568 {
    void OnRespSuccess(String commandName);
    void onStopped(String commandName);
    void notifyUpdateDeviceStatus(int moduleID, int status);
    void onResponseTimeout();
    void notifySetShareModeStatus(byte status);
    void notifyShareModeState(byte state);
    void notifyIrOnOff(byte isIrOn);
    void notifyTouchOnOff(byte isTouchOn);
    void notifySetAutoPowerOffStatus(byte isSet);
    void notifyAutoPowerOffStatus(byte isTimerOn, int autoPowerOffTime);
    void notifyLeAudioState(byte status);
    void notifyReadAncNv(byte[] ancGain);
    void notifySidetoneLevel(short level);
}
