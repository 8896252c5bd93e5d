package com.lorvevel.libfota1568.fota;

/**
 * FOTA errors of the 1568 managers. AB1568FotaControl reports them as
 * FotaStatus.getEnum(ordinal()), so the constants keep the order of FotaStatus (SUCCESS is its
 * STATUS_SUCCEED at 0).
 */
public enum LorvevelFotaErrorEnum {
    SUCCESS,
    EXCEPTION,
    INTERRUPTED,
    ERROR_STATUS,
    RESPONSE_TIMEOUT,
    BATTERY_LEVEL_LOW,
    WRONG_PARTITION_ADDR,
    FOTA_BIN_FILE_NOT_FOUND,
    ABNORMALLY_DISCONNECTED,
    USER_CANCELED,
    DEVICE_CANCELLED,
    Device_Cancelled_PartnerLoss,
    Device_Cancelled_FOTA_FAIL,
    Device_Cancelled_FOTA_TIMEOUT,
    Device_Cancelled_FOTA_NOT_ALLOWED,
    Device_Cancelled_SP_LOST,
    Device_Cancelled_AGENT_LOST,
    Device_Cancelled_BT_OFF,
    Device_Cancelled_UNEXPECTED_RHO_ONGOING,
    Device_Cancelled_UNEXPECTED_RHO_DONE,
    FotaCanceled_ByDevice_UnKnownReason,
    CONNECTION_ERROR,
    FOTA_BIN_FILE_SIZE_TOO_LARGE,
    PING_FAIL,
    RHO_FAIL,
    ERROR_SHA256,
    PARTNER_NOT_FOUND,
    FILESYSTEM_SIZE_FAIL,
    COMMIT_FAIL,
    CMD_RETRY_FAIL,
    FOTA_START_FAIL,
    UNEXPECTED_RHO
}
