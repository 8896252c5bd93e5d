/*
 * Maps FOTA error codes to fixed English messages through one static lookup, so callers can show
 * or log a result without keeping their own text table.
 */
package com.lorvevel.libfota1562.constant;

public class FotaErrorMsg {

    /**
     * The lookup holds no state, so the same code always yields the same string, and it needs no
     * instance.
     */
    public static String findErrorMsg(FotaErrorEnum errorCode) {
        // Switching on a null enum reference throws NullPointerException before any case is
        // tested, so callers must pass a non-null code.
        switch (errorCode) {
            case SUCCESS:
                return "Success";
            case EXCEPTION:
                return "Exception";
            case INTERRUPTED:
                return "All partitions are the same, interrupt FOTA";
            case ERROR_STATUS:
                return "Status of response is error";
            case RESPONSE_TIMEOUT:
                return "Response timeout";
            case BATTERY_LOW:
                return "Battery is Low";
            case WRONG_PARTITION_ADDR:
                return "Wrong Partition Address";
            case FOTA_BIN_FILE_NOT_FOUND:
                return "FOTA bin file not found";
            case USER_CANCELLED:
                return "User cancel FOTA";
            case DEVICE_CANCELLED:
                return "Device cancel FOTA";
            case ABNORMALLY_DISCONNECTED:
                return "Abnormally disconnected";
            case DEVICE_CANCELLED_PARTNER_LOSS:
                return "Device cancel FOTA because partner loss";
            case DEVICE_CANCELLED_FOTA_FAIL:
                return "Device cancel FOTA because FOTA is fail";
            case DEVICE_CANCELLED_FOTA_TIMEOUT:
                return "Device cancel FOTA because FOTA is timeout";
            case CONNECTION_ERROR:
                return "Failed to connect device";
            case ERROR_SHA256:
                return "SHA256 values are different";
            case PARTNER_NOT_FOUND:
                return "Partner not found";
            case FILESYSTEM_SIZE_FAIL:
                return "Filesystem size are larger than partition";
            // Reached by any constant that has no case above; that constant then gets this generic
            // text instead of causing a failure.
            default:
                return "Unknown Error";
        }
    }
}
