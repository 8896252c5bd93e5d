package com.lorvevel.sdk.api.utils;

/**
 * This is the enumeration for devices' status.
 *
 */
public enum ConnectionStatus {

    /**
     * Device is waiting to be connected.
     */
    WAITING_CONNECTABLE(1001, "Waiting Connectable"),


    /**
     * Connection with the device is being established.
     */
    CONNECTING(1011, "Connecting"),

    /**
     * Device is connected.
     */
    CONNECTED(1012, "Connected"),

    /**
     * Device is disconnecting.
     */
    DISCONNECTING(1021, "Disconnecting"),

    /**
     * Device is disconnected.
     */
    DISCONNECTED(1022, "Disconnected"),

    /**
     * Device connection error.
     */
    CONNECTION_ERROR(1031, "Connection Error"),

    /**
     * Device initialization failed.
     */
    INITIALIZATION_FAILED(1032, "Initialization Failed");

    /**
     * Get device status description.
     *
     * @param status Device's status value, refer to ConnectionStatus.class.
     * @return the status description
     */
    public static String getDescription(int status) {
        // Each case must repeat the code given to its constant. A new constant without a case here
        // maps to "Unknown".
        switch (status) {
            case 1001:
                return WAITING_CONNECTABLE.getDescription();
            case 1011:
                return CONNECTING.getDescription();
            case 1012:
                return CONNECTED.getDescription();
            case 1021:
                return DISCONNECTING.getDescription();
            case 1022:
                return DISCONNECTED.getDescription();
            case 1031:
                return CONNECTION_ERROR.getDescription();
            case 1032:
                return INITIALIZATION_FAILED.getDescription();
        }
        // Any code not listed above, such as 0, a negative number or 1013, gives "Unknown".
        return "Unknown";
    }

    private int mValue;
    private String mDescription;

    /**
     * Codes are grouped by their tens digit: 1011/1012 for connecting, 1021/1022 for
     * disconnecting, and 1031/1032 for failures.
     */
    ConnectionStatus(int value, String description) {
        mValue = value;
        mDescription = description;
    }

    public int getValue() {
        return mValue;
    }

    public String getDescription() {
        return mDescription;
    }


}
