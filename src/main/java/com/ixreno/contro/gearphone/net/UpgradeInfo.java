package com.ixreno.contro.gearphone.net;

/**
 * Firmware the update server offers for a device: the download of each earbud and its version.
 */
public class UpgradeInfo {

    private String rightUrl;
    private String leftUrl;
    private int leftVersion;
    /** 0: the user may postpone the upgrade. */
    private int applyType;
    private String remark;

    public String getRightUrl() {
        return rightUrl;
    }

    public String getLeftRul() {
        return leftUrl;
    }

    public int getLeftVersion() {
        return leftVersion;
    }

    public int getApplyType() {
        return applyType;
    }

    public String getRemark() {
        return remark;
    }
}
