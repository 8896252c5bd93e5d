package com.lorvevel.libfota1562.constant;

/**
 * The next action the single-device FOTA flow takes after a state query.
 */
public enum FotaSingleActionEnum {
    UNKNOWN,
    StartFota,
    Commit,
    Reset,
    Cancel,
    FotaComplete,
    RestoreNewFileSystem
}
