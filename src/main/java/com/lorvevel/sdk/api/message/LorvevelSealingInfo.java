package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Fit (sealing) result of each earbud as the device reports it; 0 = not sealed.
 */
public class LorvevelSealingInfo implements Serializable {

    public void setLeftSealing(int leftSealing) {
        this.leftSealing = leftSealing;
    }

    public void setRightSealing(int rightSealing) {
        this.rightSealing = rightSealing;
    }

    @SerializedName("leftSealing")private int leftSealing;
    @SerializedName("rightSealing")private int rightSealing;
}
