/*
 * Callback contract for ANC events dispatched by LorvevelAncListenerMgr, with one method per
 * notify call there. Results, timeouts, device state and ANC readings each arrive through their
 * own method.
 */
package com.lorvevel.libanc;

import com.lorvevel.libanc.model.AdaptiveAncLogInfo;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;

/**
 * Callbacks raised by LorvevelAncListenerMgr. Each registered tag gets every event, so one object
 * added under two tags is called twice.
 */
public interface LorvevelAncListener {
    void OnRespSuccess(String result);

    /**
     * Receives the same string passed to LorvevelAncListenerMgr.onStopped, which also logs it.
     */
    void onStopped(String result);

    void onResponseTimeout();

    /**
     * Receives connectId and state unchanged from LorvevelAncListenerMgr.notifyUpdateDeviceStatus.
     */
    void notifyUpdateDeviceStatus(int connectId, int state);

    /**
     * record arrives as an untyped Object, so implementers must check its type before casting.
     */
    void notifyUpdateDeviceData(int connectId, Object record);

    void notifyAncStatus(byte anc_status, short sChipRole);

    void notifySetAncPassThruGain(short sGain);

    void notifyEarCanalCompensationStatus(byte st_tgindex_value, byte target_index, byte default_index);

    void notifyAdaptiveAncLogInfo(AdaptiveAncLogInfo info);

    void notifyEnvironmentDetectionInfo(EnvironmentDetectionInfo info);

    void notifyEnvironmentDetectionStatus(byte st_status, byte enable);

    void notifyUserUnawareStatus(byte st_status, byte enable);

    void notifyAncUserTriggerResult(AncUserTriggerSettings info);

    void notifyAncUserTriggerState(String state);

    /**
     * Raised through LorvevelAncListenerMgr.notifyAncTurnOn.
     */
    void OnAncTurnOn(byte anc_status);
}
