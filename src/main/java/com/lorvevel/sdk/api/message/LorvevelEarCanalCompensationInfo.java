/*
 * Groups ear canal compensation state for a device: a status, an on/off value, the compensation
 * filter, a default filter and a current filter. Each is a plain int with a getter and setter.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelEarCanalCompensationInfo implements Serializable {

    public void setEarCanalCompensationStatus(int status) {
        this.earCanalCompensationStatus = status;
    }

    public int getEarCanalCompensationStatus() {
        return this.earCanalCompensationStatus;
    }

    /**
     * On/off is kept as an int rather than a boolean, and any value is stored as given.
     */
    public void setEarCanalCompensationOnOff(int OnOff) {
        this.earCanalCompensationOnOff = OnOff;
    }

    public int getEarCanalCompensationOnOff() {
        return this.earCanalCompensationOnOff;
    }

    public void setEarCanalCompensationFilter(int filter) {
        this.earCanalCompensationFilter = filter;
    }

    public int getEarCanalCompensationFilter() {
        return this.earCanalCompensationFilter;
    }

    public void setDefaultFilter(int filter) {
        this.defaultFilter = filter;
    }

    public int getDefaultFilter() {
        return this.defaultFilter;
    }

    /**
     * filter is a separate field from the compensation and default filters, so setting one leaves
     * the others untouched.
     */
    public void setFilter(int filter){
        this.filter = filter;
    }

    public int getFilter(){
        return this.filter;
    }

    @SerializedName("earCanalCompensationStatus") private int earCanalCompensationStatus;
    @SerializedName("earCanalCompensationOnOff") private int earCanalCompensationOnOff;
    @SerializedName("target_filter") private int earCanalCompensationFilter;
    @SerializedName("target_filter") private int defaultFilter;
    @SerializedName("filter") private int filter;
}
