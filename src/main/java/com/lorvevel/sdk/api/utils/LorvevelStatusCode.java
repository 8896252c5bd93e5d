/*
 * Four request outcomes, each carrying a fixed English label that getDescription returns.
 */
package com.lorvevel.sdk.api.utils;

/**
 * Outcome of a request passed to a LorvevelDeviceListener.
 */
public enum LorvevelStatusCode {
    STATUS_SUCCESS("Success"),
    STATUS_FAIL("Fail"),
    STATUS_TIMEOUT("Timeout"),
    STATUS_CANCEL("Cancel");

    /**
     * Set once per constant in the constructor, so it is never null for the four listed.
     */
    private final String mDescription;

    LorvevelStatusCode(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
