package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The action bound to one gesture.
 */
public class LorvevelGestureSettings implements Serializable {

    public LorvevelGestureSettings(int gestureId, int actionId) {
        this.gestureId = gestureId;
        this.actionId = actionId;
    }

    public int getGestureId() {
        return gestureId;
    }

    public int getActionId() {
        return actionId;
    }

    @SerializedName("gestureId")private int gestureId;
    @SerializedName("actionId")private int actionId;
}
