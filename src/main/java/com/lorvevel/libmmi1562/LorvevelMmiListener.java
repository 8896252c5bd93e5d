/*
 * Declares the callbacks a client implements to hear the results of the AB1562 MMI manager: the
 * success, stop or response timeout of a stage, and reports per feature such as game mode, ANC,
 * battery, key maps, device name and firmware info, most of them tagged with the role of the
 * earbud they came from.
 */
package com.lorvevel.libmmi1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.model.A2dpInfo;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.List;

/**
 * Callbacks of the AB1562 MMI manager, fanned out by LorvevelMmiListenerMgr.
 */
public interface LorvevelMmiListener {
    /**
     * stageName is a stage's simple class name, the value the stages' getSimpleName returns.
     */
    void OnRespSuccess(String stageName);

    void onResponseTimeout();

    void onStopped(String stageName);

    void OnGameModeStateChanged(boolean isGameModeEnabled);

    void OnBattery(byte role, byte level);

    void notifyIrOnOff(byte irStatus);

    void notifyCustomResp(byte[] resp);

    void notifyA2dpInfo(A2dpInfo a2dpInfo);

    void notifyFieldTrialRelatedNV(byte role, FieldTrialRelatedNV result);

    void OnAncTurnOn(byte status);

    void OnPassThrough(byte status);

    void OnAncTurnOff(byte status);

    void OnAncAdaptiveStatus(byte mode, byte status, byte[] data, AgentPartnerEnum role);

    void notifyAgentIsRight(boolean isRight);

    void notifyPartnerIsExisting(boolean isExisting);

    void notifyAncStatus(byte status, short gain);

    void notifyGameModeState(byte state);

    void notifyGetPassThruGain(short gain);

    void notifyDeviceType(boolean isTws);

    void notifySetAncPassThruGain(short gain);

    void notifyReadAncNv(byte[] ancData);

    void notifyGetVaIndex(byte role, boolean isVaExist, byte index);

    void notifySetVaIndex(byte role, boolean result);

    void notifyGetKeyMap(byte role, boolean isNvExist, List<LorvevelGestureInfo> gestureInfo);

    void notifySetKeyMap(byte role, boolean result);

    void notifyReloadNv(byte role, boolean result);

    void notifyGetAntennaInfo(byte role, AntennaInfo info);

    /**
     * MmiStageGetFwInfo reports here after reading NV key 0xF500: companyName from value bytes 0
     * to 19 and modelName from 20 to 39, each decoded with Converter.hexToAsciiString.
     */
    void notifyFwInfo(byte role, String companyName, String modelName);

    void notifyFwVersion(byte role, String version);

    void notifyDeviceName(byte role, boolean isClassic, boolean isDefault, String deviceName);

    void notifySetDeviceName(byte role, boolean result);

    void notifyUpdateDeviceStatus(int moduleId, int statusCode);

    void notifySetShareModeStatus(byte status);

    void notifyShareModeState(byte state);
}
