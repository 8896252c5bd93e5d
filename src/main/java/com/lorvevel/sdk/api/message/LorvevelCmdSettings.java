package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelCmdSettings implements Serializable {
    /**
     * RaceType is an inner, non-static class with instance fields, so reading these bytes needs an
     * LorvevelCmdSettings instance to create it.
     */
    public class RaceType {
        public byte CMD_NEED_RESP = (byte) 0x5A;
        public byte RESPONSE = (byte) 0x5B;
        public byte CMD_NO_RESP = (byte) 0x5C;
        public byte INDICATION = (byte) 0x5D;
    }

    public void setRespType(byte type) {
        this.respType = type;
    }

    public byte getRespType() {
        return this.respType;
    }

    public void setCommand(byte[] cmd) {
        this.cmd = cmd;
    }

    public byte[] getCommand() {
        return this.cmd;
    }

    @SerializedName("respType")private byte respType;
    @SerializedName("cmd")private byte[] cmd;
}
