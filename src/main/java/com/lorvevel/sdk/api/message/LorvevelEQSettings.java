package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One EQ category: its id, its payload and whether it is the running one (status 1).
 */
public class LorvevelEQSettings implements Serializable {

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public LorvevelEQPayload getEqPayload() {
        return eqPayload;
    }

    public void setEqPayload(LorvevelEQPayload eqPayload) {
        this.eqPayload = eqPayload;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @SerializedName("categoryId")private int categoryId;
    @SerializedName("eqPayload")private LorvevelEQPayload eqPayload;
    @SerializedName("status")private int status;
}
