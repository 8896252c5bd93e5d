package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Battery levels in percent; -1 marks a part the reading does not cover.
 */
public class LorvevelBatteryInfo implements Serializable {

    public int getMasterLevel() {
        return masterLevel;
    }

    public void setMasterLevel(int masterLevel) {
        this.masterLevel = masterLevel;
    }

    public int getSlaveLevel() {
        return slaveLevel;
    }

    public void setSlaveLevel(int slaveLevel) {
        this.slaveLevel = slaveLevel;
    }

    public void setBoxLevel(int boxLevel) {
        this.boxLevel = boxLevel;
    }

    @SerializedName("masterLevel")private int masterLevel;
    @SerializedName("slaveLevel")private int slaveLevel;
    @SerializedName("boxLevel")private int boxLevel;
}
