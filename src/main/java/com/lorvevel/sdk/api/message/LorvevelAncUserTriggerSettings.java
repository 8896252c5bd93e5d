/*
 * Holds one user-triggered ANC run: input and output paths, per-side ANC data and offsets, a
 * status and a filter, all set through plain accessors. Both constructors start every int field at
 * -1 and both data arrays at null, so -1 tells a value not yet filled in apart from a real 0. Only
 * the second constructor also stores the paths.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;

public class LorvevelAncUserTriggerSettings implements Serializable {

    public void setInputPath(String path) {
        this.mInputPath = path;
    }

    public String getInputPath() {
        return this.mInputPath;
    }

    public void setOutputPath(String path) {
        this.mOutputPath = path;
    }

    public String getOutputPath() {
        return this.mOutputPath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public int getFilter() {
        return this.filter;
    }

    /**
     * Stores the given array reference, not a copy, and the right-side setter does the same.
     */
    public void setLeftAncData(byte[] data) {
        this.leftAncData = data;
    }

    public byte[] getLeftAncData() {
        return this.leftAncData;
    }

    public void setRightAncData(byte[] data) {
        this.rightAncData = data;
    }

    public byte[] getRightAncData() {
        return this.rightAncData;
    }

    public void setLeftAncOffset(int offset) {
        this.leftAncOffset = offset;
    }

    public int getLeftAncOffset() {
        return this.leftAncOffset;
    }

    public void setRightAncOffset(int offset) {
        this.rightAncOffset = offset;
    }

    public int getRightAncOffset() {
        return this.rightAncOffset;
    }

    private String mInputPath;
    private String mOutputPath;

    private int status;
    private int filter;
    private byte[] leftAncData;
    private byte[] rightAncData;
    private int leftAncOffset;
    private int rightAncOffset;
    private int leftWearingStatus;
    private int rightWearingStatus;

    /**
     * Leaves both paths null until setInputPath and setOutputPath are called.
     */
    public LorvevelAncUserTriggerSettings() {
        status = -1;
        filter = -1;
        leftAncOffset = -1;
        rightAncOffset = -1;
        leftAncData = null;
        rightAncData = null;
        leftWearingStatus = -1;
        rightWearingStatus = -1;
    }

    /**
     * Repeats the -1 and null defaults of the no-argument constructor, then keeps the paths as
     * given, including null.
     */
    public LorvevelAncUserTriggerSettings(String inputPath, String outputPath) {
        status = -1;
        filter = -1;
        leftAncOffset = -1;
        rightAncOffset = -1;
        leftAncData = null;
        rightAncData = null;
        leftWearingStatus = -1;
        rightWearingStatus = -1;

        this.mInputPath = inputPath;
        this.mOutputPath = outputPath;
    }
}
