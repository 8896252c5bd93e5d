package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.FotaStatus;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelOTAInfo implements Serializable {

    public void setFotaStatus(FotaStatus fotaStatus) {
        this.fotaStatus = fotaStatus;
    }

    @SerializedName("fotaStatus")private FotaStatus fotaStatus;
}
