/*
 * Mutable holder for the left and right values of an ANC user-triggered operation, plus an input
 * path and an output path. It contains no logic: each field is written and read through its own
 * setter and getter. Because it implements Serializable, Java serialization writes the whole
 * object, including its byte arrays and path strings.
 */
package com.lorvevel.libanc.model;

import java.io.Serializable;

public class AncUserTriggerSettings implements Serializable {
    /**
     * Every int field starts at -1. A getter that returns -1 means the value was never set, or was
     * set to -1 explicitly, so callers must not treat -1 as a real reading.
     */
    private int status = -1;
    private int filter = -1;
    private int leftAncOffset = -1;
    private int rightAncOffset = -1;
    /**
     * Both data arrays stay null until they are set, so callers must handle a null return from the
     * getters.
     */
    private byte[] leftAncData = null;
    private byte[] rightAncData = null;
    private int leftWearingStatus = -1;
    private int rightWearingStatus = -1;
    private int leftPzFirStatus = -1;
    private int rightPzFirStatus = -1;
    private int leftPzStatus = -1;
    private int rightPzStatus = -1;
    private int leftSzStatus = -1;
    private int rightSzStatus = -1;
    private int leftMobileStatus = -1;
    private int rightMobileStatus = -1;
    private int leftFFGainStatus = -1;
    private int rightFFGainStatus = -1;
    /**
     * The paths are null unless the two-argument constructor or a setter supplies them.
     */
    private String mInputPath;
    private String mOutputPath;

    /**
     * Leaves every field at its default: -1 for the ints and null for the arrays and paths.
     */
    public AncUserTriggerSettings() {
    }

    /**
     * Sets only the two paths; all status, offset and data fields keep their -1 or null defaults.
     */
    public AncUserTriggerSettings(String input, String output) {
        mInputPath = input;
        mOutputPath = output;
    }

    public void setInputPath(String path) {
        mInputPath = path;
    }

    public String getInputPath() {
        return mInputPath;
    }

    public void setOutputPath(String path) {
        mOutputPath = path;
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public int getFilter() {
        return filter;
    }

    /**
     * Stores a reference to the caller's array, not a copy. Later changes the caller makes to that
     * array show up through getLeftAncData.
     */
    public void setLeftAncData(byte[] data) {
        this.leftAncData = data;
    }

    /**
     * Returns the stored array itself, so changing its contents changes the data this object
     * holds.
     */
    public byte[] getLeftAncData() {
        return leftAncData;
    }

    public void setRightAncData(byte[] data) {
        this.rightAncData = data;
    }

    public byte[] getRightAncData() {
        return rightAncData;
    }

    /**
     * The offset is stored without any check that it falls inside leftAncData.
     */
    public void setLeftAncOffset(int offset) {
        this.leftAncOffset = offset;
    }

    public int getLeftAncOffset() {
        return leftAncOffset;
    }

    public void setRightAncOffset(int offset) {
        this.rightAncOffset = offset;
    }

    public int getRightAncOffset() {
        return rightAncOffset;
    }

    /**
     * The left and right values are kept separately and accepted as given, with no range check.
     */
    public void setLeftWearingStatus(int status) {
        leftWearingStatus = status;
    }

    public int getLeftWearingStatus() {
        return leftWearingStatus;
    }

    public void setRightWearingStatus(int status) {
        rightWearingStatus = status;
    }

    public int getRightWearingStatus() {
        return rightWearingStatus;
    }

    public void setLeftPzFirStatus(int status) {
        leftPzFirStatus = status;
    }

    public int getLeftPzFirStatus() {
        return leftPzFirStatus;
    }

    public void setRightPzFirStatus(int status) {
        rightPzFirStatus = status;
    }

    public int getRightPzFirStatus() {
        return rightPzFirStatus;
    }

    public void setLeftPzStatus(int status) {
        leftPzStatus = status;
    }

    public int getLeftPzStatus() {
        return leftPzStatus;
    }

    public void setRightPzStatus(int status) {
        rightPzStatus = status;
    }

    public int getRightPzStatus() {
        return rightPzStatus;
    }

    public void setLeftSzStatus(int status) {
        leftSzStatus = status;
    }

    public int getLeftSzStatus() {
        return leftSzStatus;
    }

    public void setRightSzStatus(int status) {
        rightSzStatus = status;
    }

    public int getRightSzStatus() {
        return rightSzStatus;
    }

    public void setLeftMobileStatus(int status) {
        leftMobileStatus = status;
    }

    public int getLeftMobileStatus() {
        return leftMobileStatus;
    }

    public void setRightMobileStatus(int status) {
        rightMobileStatus = status;
    }

    public int getRightMobileStatus() {
        return rightMobileStatus;
    }

    public void setLeftFFGainStatus(int status) {
        leftFFGainStatus = status;
    }

    public int getLeftFFGainStatus() {
        return leftFFGainStatus;
    }

    public void setRightFFGainStatus(int status) {
        rightFFGainStatus = status;
    }

    public int getRightFFGainStatus() {
        return rightFFGainStatus;
    }
}
