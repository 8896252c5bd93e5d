package com.lorvevel.libfota1568.fota.actionEnum;

/**
 * Next action of a single-device update.
 */
public enum SingleActionEnum {
    UNKNOWN,
    StartFota,
    Commit
}
