/*
 * Integer result codes for GATT operations. 0 means success, and each failure is an offset from a
 * private base of 3000, so a connection error is 3001 and a task timeout is 3020.
 */
package com.lorvevel.liblinker.physical.gatt;

public class GattErrorCode {

    public static final int SUCCESS                     = 0;

    private static final int GATT_ERROR_BASE            = 3000;

    public static final int GATT_CONNECTION_ERROR       = GATT_ERROR_BASE + 1;
    public static final int GATT_NOT_CONNECTED          = GATT_ERROR_BASE + 2;
    public static final int GATT_ALREADY_CONNECTED      = GATT_ERROR_BASE + 3;
    public static final int GATT_INITIALIZE_FAIL        = GATT_ERROR_BASE + 10;
    public static final int GATT_DISCOVER_SERVICES_FAIL = GATT_ERROR_BASE + 11;

    public static final int GATT_TASK_TIMEOUT           = GATT_ERROR_BASE + 20;
    public static final int GATT_TASK_EXCEPTION         = GATT_ERROR_BASE + 21;

}
