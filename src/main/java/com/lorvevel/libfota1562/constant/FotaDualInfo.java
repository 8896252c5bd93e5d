package com.lorvevel.libfota1562.constant;

/**
 * What a TWS query found: the agent's audio channel (2 = right), versions and FOTA states (hex
 * text such as "01 01", low byte first).
 */
public class FotaDualInfo {
    public int agentAudioChannelSetting;
    public String agentVersion;
    public String partnerVersion;
    public String agentFotaState;
    public String partnerFotaState;
}
