/*
 * Roles a device reports: master or slave, each plain or TWS.
 */
package com.lorvevel.sdk.api.utils;

public enum DeviceRole {
    MASTER,
    SLAVE,
    TWS_MASTER,
    TWS_SLAVE,
}
