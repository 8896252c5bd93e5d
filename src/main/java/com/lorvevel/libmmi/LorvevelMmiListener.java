/*
 * Defines the callbacks that report device responses and state changes, plus an enum that turns an
 * ANC calibration status byte into a named state by its position in the declaration.
 */
package com.lorvevel.libmmi;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.List;

/**
 * Callbacks fanned out by LorvevelMmiListenerMgr to every registered listener. Where a set operation
 * reports back as a boolean, the manager has already turned status 0x00 into true.
 */
public interface LorvevelMmiListener {
    void onAudioPathChanged(byte audioPath);
    void notifyAgentIsRight(boolean isRight);
    void notifyFieldTrialRelatedNV(byte role, FieldTrialRelatedNV result);
    void onGameModeStateChanged(boolean isEnabled);
    void notifyReadAncNv(byte[] ancData);

    void notifyGameModeState(byte state);
    void notifyPartnerIsExisting(boolean isExisting);
    void notifySetAncPassThruGain(short Gian);
    void notifyAncStatus(byte mode, short Gian);
    void notifyGetPassThruGain(short Gian);
    void OnRespSuccess(String stageName);
    void onStopped(String stageName);
    void onResponseTimeout();

    void OnFindMeState(byte sCmdType);
    void OnBattery(byte role, byte sCmdType);
    /**
     * The constant order is the byte mapping, because convert uses the byte as an index: 0 and 1
     * are NO_STATUS_0 and NO_STATUS_1, 3 is ANC_K_STATUS_DONE and 9 is ANC_K_STATUS_UPDATE_FAIL,
     * so inserting or reordering constants changes what every status byte means.
     */
    enum ANC_CALIBRATION_STATUS {
        NO_STATUS_0,
        NO_STATUS_1,
        ANC_K_STATUS_RUNNING,
        ANC_K_STATUS_DONE,
        ANC_K_STATUS_ABORT,
        ANC_K_STATUS_SMALL_VOLUME,
        ANC_K_STATUS_Compare,
        ANC_K_STATUS_KEEP_DEFAULT,
        ANC_K_STATUS_UPDATE,
        ANC_K_STATUS_UPDATE_FAIL;

        public static ANC_CALIBRATION_STATUS convert(byte value) {
            // Only bytes 0 through 9 resolve; a larger value or any negative byte, such as 0xFF
            // read as -1, throws ArrayIndexOutOfBoundsException instead of returning a default.
            return ANC_CALIBRATION_STATUS.values()[value];
        }
    }

    void OnAncTurnOn(byte sCmdType);
    void OnAncTurnOff(byte sCmdType);
    void OnPassThrough(byte sCmdType);
    void OnAncCalibrationFailed(AgentPartnerEnum role);
    void notifyFwInfo(byte role, String category, String modelName);
    void notifyFwVersion(byte role, String version);
    void notifySdkVersion(String sdkVersion);
    void notifyDeviceName(byte role, boolean isLeRole, boolean isAdv, String deviceName);
    void notifyDeviceAddr(byte role, boolean isLeRole, String addrStr);

    /**
     * Each entry is one two-byte code that the manager byte-swapped and rendered as hex, so the
     * list holds half as many strings as the raw payload had bytes.
     */
    void notifyQueryVpLanguage(List<String> vpRaw);
    void notifyGetVpIndex(byte idx);
    void notifySetVpIndex(boolean isSuccess);
    void OnAncAdaptiveStatus(byte mode, byte status, byte[] cmdStatus, AgentPartnerEnum role);
    /**
     * Unlike the other set results, the path status arrives here as the raw byte and is not
     * reduced to a boolean.
     */
    void notifySetAudioPath(byte path);
    void notifyGetVaIndex(byte role, boolean isParamsOk, byte idx);
    void notifySetVaIndex(byte role, boolean isParamsOk);

    void notifyGetKeyMap(byte role, boolean isParamsOk, List<LorvevelGestureInfo> gesture_info);
    void notifySetDeviceName(byte role, boolean isParamsOk);
    void notifySetKeyMap(byte role, boolean isSuccess);
    void notifyReloadNv(byte role, boolean isSuccess);
    void notifyGetAntennaInfo(byte role, AntennaInfo info);
    void notifyA2dpInfo(A2dpInfo info);

    void notifyUpdateDeviceStatus(int msgId, int status);
    void notifyIrOnOff(byte onOff);
    void notifyTouchOnOff(byte touchOnOff);

    /**
     * @param resp response value.
     */
    void notifyCustomResp(byte[] resp);

    void notifyRhoDone(boolean isSuccess, int channel);
}
