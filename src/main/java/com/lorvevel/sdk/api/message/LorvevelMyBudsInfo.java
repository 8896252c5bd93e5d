/*
 * Carries two ints, a target device channel and a behavior, each stored as given and written to
 * JSON under its own field name.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelMyBudsInfo implements Serializable {

    public int getTargetDeviceChannel() {
        return targetDeviceChannel;
    }

    public void setTargetDeviceChannel(int targetDeviceChannel) {
        this.targetDeviceChannel = targetDeviceChannel;
    }

    public int getBehavior() {
        return behavior;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    @SerializedName("targetDeviceChannel")private int targetDeviceChannel;
    @SerializedName("behavior")private int behavior;
}
