/*
 * Reports a share mode state, built either from a ShareModeState directly or from a raw state
 * byte. Gson writes the field as the constant's name, such as STATE_SHARING, not as its int value.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelShareModeInfo implements Serializable {

    /**
     * STATE_SET_SUCCESS carries -1, but the byte constructor gives it for any byte other than 0 to
     * 3, not only for -1.
     */
    public enum ShareModeState {
        STATE_SET_SUCCESS(-1, "STATE_SET_SUCCESS"),
        STATE_NORMAL(0, "STATE_NORMAL"),
        STATE_PREPARING(1, "STATE_PREPARING"),
        STATE_SHARING(2, "STATE_SHARING"),
        STATE_LEAVING(3, "STATE_LEAVING");

        private int mValue;
        private String mName;

        ShareModeState(int value, String name) {
            this.mValue = value;
            this.mName = name;
        }

        public int getValue() {
            return this.mValue;
        }

        public String getName() {
            return this.mName;
        }
    }

    @SerializedName("shareModeState") private ShareModeState shareModeState;

    public ShareModeState getShareModeState() {
        return this.shareModeState;
    }

    public LorvevelShareModeInfo(ShareModeState shareModeState) {
        this.shareModeState = shareModeState;
    }

    /**
     * For example, 0x02 yields STATE_SHARING, while 0x04 or (byte) 0xFF both yield
     * STATE_SET_SUCCESS.
     */
    public LorvevelShareModeInfo(byte state) {
        switch (state) {
            case 0x00:
                this.shareModeState = ShareModeState.STATE_NORMAL;
                break;
            case 0x01:
                this.shareModeState = ShareModeState.STATE_PREPARING;
                break;
            case 0x02:
                this.shareModeState = ShareModeState.STATE_SHARING;
                break;
            case 0x03:
                this.shareModeState = ShareModeState.STATE_LEAVING;
                break;
            default:
                // Set share mode command success.
                this.shareModeState = ShareModeState.STATE_SET_SUCCESS;
                break;
        }
    }
}
