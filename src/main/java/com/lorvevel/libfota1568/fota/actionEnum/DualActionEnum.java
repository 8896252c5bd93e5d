package com.lorvevel.libfota1568.fota.actionEnum;

/**
 * Next action of a TWS update, chosen from the states both earbuds report.
 */
public enum DualActionEnum {
    UNKNOWN,
    StartFota,
    RoleSwitch,
    TwsCommit
}
