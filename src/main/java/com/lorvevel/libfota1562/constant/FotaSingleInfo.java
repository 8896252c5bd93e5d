package com.lorvevel.libfota1562.constant;

/**
 * What a single-device query found: audio channel (2 = right), version and FOTA state (hex text).
 */
public class FotaSingleInfo {
    public int agentAudioChannelSetting;
    public String agentVersion;
    public String agentFotaState;
}
