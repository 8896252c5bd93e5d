/*
 * Lists the FOTA outcomes, grouped as success, failures, cancellations, connection, file, command
 * failures and in-progress states, each with a display name. getEnum turns an integer into a
 * constant by its position in the declaration, so the order of constants is part of the contract:
 * inserting, removing or reordering one shifts every later index.
 */
package com.lorvevel.sdk.api.utils;

public enum FotaStatus {

    /**
     * Ordinal 0, so getEnum(0) returns this. Its display name is spaced wording like the
     * in-progress group, while the constants in between reuse their own names.
     */
    STATUS_SUCCEED("Status Succeed"),
    /**
     * -----------------------------------------------------------------------
     * failed status
     * -----------------------------------------------------------------------
     */
    /**
     * EXCEPTION
     */
    EXCEPTION("EXCEPTION"),
    /*
     * INTERRUPTED
     * */
    INTERRUPTED("INTERRUPTED"),
    /**
     * ERROR_STATUS
     */
    ERROR_STATUS("ERROR_STATUS"),
    /**
     * RESPONSE_TIMEOUT
     */
    RESPONSE_TIMEOUT("RESPONSE_TIMEOUT"),
    /**
     * Battery is low
     */
    BATTERY_LOW("BATTERY_LOW"),
    /**
     * WRONG_PARTITION_ADDR
     */
    WRONG_PARTITION_ADDR("WRONG_PARTITION_ADDR"),
    /*
     * FOTA_BIN_FILE_NOT_FOUND
     * */
    FOTA_BIN_FILE_NOT_FOUND("FOTA_BIN_FILE_NOT_FOUND"),
    /*
     * ABNORMALLY_DISCONNECTED
     * */
    ABNORMALLY_DISCONNECTED("ABNORMALLY_DISCONNECTED"),
    /**
     * -----------------------------------------------------------------------
     * canceled status
     * -----------------------------------------------------------------------
     */
    /**
     * user cancelled
     */
    USER_CANCELLED("USER_CANCELLED"),
    /**
     * device cancelled
     */
    DEVICE_CANCELLED("DEVICE_CANCELLED"),
    /**
     * Specific device-cancel reasons occupy ordinals 11 through 20; for example getEnum(11) is
     * DEVICE_CANCELLED_PARTNER_LOSS and getEnum(20) is DEVICE_CANCELLED_FOTA_UNKNOWN_REASON.
     */
    DEVICE_CANCELLED_PARTNER_LOSS("DEVICE_CANCELLED_PARTNER_LOSS"),
    DEVICE_CANCELLED_FOTA_FAIL("DEVICE_CANCELLED_FOTA_FAIL"),
    DEVICE_CANCELLED_FOTA_TIMEOUT("DEVICE_CANCELLED_FOTA_TIMEOUT"),
    DEVICE_CANCELLED_FOTA_NOT_ALLOWED("DEVICE_CANCELLED_FOTA_NOT_ALLOWED"),
    DEVICE_CANCELLED_FOTA_SP_LOST("DEVICE_CANCELLED_FOTA_SP_LOST"),
    DEVICE_CANCELLED_FOTA_AGENT_LOST("DEVICE_CANCELLED_FOTA_AGENT_LOST"),
    DEVICE_CANCELLED_FOTA_BT_OFF("DEVICE_CANCELLED_FOTA_BT_OFF"),
    DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_ONGOING("DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_ONGOING"),
    DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_DONE("DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_DONE"),
    DEVICE_CANCELLED_FOTA_UNKNOWN_REASON("DEVICE_CANCELLED_FOTA_UNKNOWN_REASON"),

    /**
     * -----------------------------------------------------------------------
     * Connection status
     * -----------------------------------------------------------------------
     */
    /*
     * CONNECTION_ERROR
     * */
    CONNECTION_ERROR("CONNECTION_ERROR"),

    /**
     * -----------------------------------------------------------------------
     * File info status
     * -----------------------------------------------------------------------
     */
    /**
     * FOTA_BIN_FILE_SIZE_TOO_LARGE
     */
    FOTA_BIN_FILE_SIZE_TOO_LARGE("FOTA_BIN_FILE_SIZE_TOO_LARGE"),

    /**
     * -----------------------------------------------------------------------
     * FOTA Command fail status
     * -----------------------------------------------------------------------
     */
    PING_FAIL("PING_FAIL"),
    /**
     * RHO_FAIL is ordinal 24 and ERROR_SHA256 is 25, inside the command-failure group that spans
     * 23 (PING_FAIL) to 31 (UNEXPECTED_RHO).
     */
    RHO_FAIL("RHO_FAIL"),
    ERROR_SHA256("ERROR_SHA256"),
    /**
     * PARTNER_NOT_FOUND
     */
    PARTNER_NOT_FOUND("PARTNER_NOT_FOUND"),
    /**
     * FILESYSTEM_SIZE_FAIL
     */
    FILESYSTEM_SIZE_FAIL("FILESYSTEM_SIZE_FAIL"),
    /**
     * COMMIT_FAIL
     */
    COMMIT_FAIL("COMMIT_FAIL"),
    /**
     * CMD_RETRY_FAIL
     */
    CMD_RETRY_FAIL("CMD_RETRY_FAIL"),
    /**
     * FOTA_START_FAIL
     */
    FOTA_START_FAIL("FOTA_START_FAIL"),
    /**
     * UNEXPECTED_RHO
     */
    UNEXPECTED_RHO("UNEXPECTED_RHO"),


    /**
     * -----------------------------------------------------------------------
     * in progress
     * -----------------------------------------------------------------------
     */
    /**
     * status unknown
     */
    STATUS_UNKNOWN("Status Unknown"),
    /**
     * STATUS_STARTED is ordinal 33, following STATUS_UNKNOWN at 32.
     */
    STATUS_STARTED("Status Started"),
    STATUS_REBOOT("Status Reboot"),
    STATUS_AUTO_REBOOT("Status Auto Reboot"),
    /**
     * Last of 37 constants, so ordinal 36 is the highest index getEnum accepts.
     */
    STATUS_READY_TO_UPDATE_FILESYSTEM("Status Ready To Update filesystem");


    /**
     * Cached once because values() builds a new array on every call; getEnum indexes this copy.
     */
    private static FotaStatus[] allValues = values();
    private String mName;

    FotaStatus(String name) {
        this.mName = name;
    }

    /**
     * Returns the display string passed to the constructor, not name(); for STATUS_STARTED that is
     * "Status Started".
     */
    public String getName() {
        return mName;
    }
    /**
     * Indexes allValues directly by ordinal. For example, n = 33 gives STATUS_STARTED, while any n
     * outside 0..36 throws ArrayIndexOutOfBoundsException.
     */
    public static FotaStatus getEnum(int n) {
        return allValues[n];
    }


}
