/*
 * Callbacks that carry each stage's outcome by stage name, response timeouts, and the values read:
 * chip name, device type and relay destination id.
 */
package com.lorvevel.libcommon;

/** Results of LorvevelCommonMgr's stages. */
public interface LorvevelCommonListener {
    void OnRespSuccess(String stageName);

    void onStopped(String stageName);

    void onResponseTimeout();

    void onNotifyReadChipName(boolean isOk, String chipName);

    void onNotifyReadDeviceType(byte deviceType);

    void onNotifyAvailableDstId(byte status, byte dstId);
}
