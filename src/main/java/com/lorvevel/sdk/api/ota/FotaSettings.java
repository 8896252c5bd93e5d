/*
 * Holds the options for one FOTA run: type, single or dual target, left and right image paths,
 * mode, a partial flash read length and a low-battery threshold. The constructor sets only type,
 * target and paths. Mode starts null and must be set with setFotaMode or setBackgroundFOTA before
 * isBackgroundFOTA is called.
 */
package com.lorvevel.sdk.api.ota;

public class FotaSettings {
    public enum FotaTypeEnum {
        /**
         * typical use case
         */
        Typical,
        /**
         * special use case
         */
        SpecialUpgrade
    }

    public enum FotaTargetEnum {
        /**
         * single device
         */
        Single,
        /**
         * dual devices
         */
        Dual
    }

    public enum FotaModeEnum {
        /**
         * Background mode
         */
        Background,
        /**
         * Active mode
         */
        Active,
        /**
         * Adaptive mode
         */
        Adaptive
    }

    private FotaTypeEnum FotaType;
    private FotaTargetEnum FotaTarget;
    private FotaModeEnum FotaMode;
    /**
     * Path of the right-side file to be updated.
     */
    private String RightBinFilePath;

    /**
     * Path of the left-side file to be updated.
     */
    private String LeftBinFilePath;

    /**
     * Defaults to 512 KB, and the setter stores any value unchanged.
     */
    private int PartialReadFlashLengthKB = 512;

    /*
    low battery level threshold.
    note:
        0~100 ,default is 50
    */
    private int BatteryLevelThrd = 50;

    public FotaSettings(FotaTypeEnum fotaType, FotaTargetEnum fotaTarget, String leftBinFilePath, String rightBinFilePath) {
        FotaType = fotaType;
        FotaTarget = fotaTarget;
        LeftBinFilePath = leftBinFilePath;
        RightBinFilePath = rightBinFilePath;
    }

    public FotaTypeEnum getFotaType() {
        return FotaType;
    }

    public FotaTargetEnum getFotaTarget() {
        return FotaTarget;
    }

    public String getRightBinFilePath() {
        return RightBinFilePath;
    }

    public String getLeftBinFilePath() {
        return LeftBinFilePath;
    }

    public int getBatteryLevelThrd() {
        return BatteryLevelThrd;
    }

    /**
     * Stores the value as given; nothing here limits it to the 0~100 range noted on the field.
     */
    public void setBatteryLevelThrd(int batteryLevelThrd) {
        BatteryLevelThrd = batteryLevelThrd;
    }

    /**
     * Counts Adaptive as background as well as Background, so only Active returns false; switching
     * on a null mode throws NullPointerException.
     */
    public boolean isBackgroundFOTA() {
        switch (this.FotaMode) {
            case Background:
            case Adaptive:return true;
            default:return false;
        }
    }

    /**
     * Can choose only Background or Active, so Adaptive is reachable only through setFotaMode; a
     * later call to either setter replaces the earlier mode.
     */
    public void setBackgroundFOTA(boolean backgroundFOTA) {
        if(backgroundFOTA){
            this.FotaMode = FotaModeEnum.Background;
        }else {
            this.FotaMode = FotaModeEnum.Active;
        }
    }

    public FotaModeEnum getFotaMode() {
        return FotaMode;
    }

    public void setFotaMode(FotaModeEnum fotaMode) {
        FotaMode = fotaMode;
    }

    public int getPartialReadFlashLengthKB() {
        return PartialReadFlashLengthKB;
    }

    public void setPartialReadFlashLengthKB(int partialReadFlashLengthKB) {
        PartialReadFlashLengthKB = partialReadFlashLengthKB;
    }
}
