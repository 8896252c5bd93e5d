package com.lorvevel.libfota155x.constant;

/**
 * The next action the single-device FOTA flow suggests after a state query.
 */
public enum FotaSingleActionEnum {
    UNKNOWN,
    StartFota,
    RestartFota,
    Commit,
    FotaComplete,
    RestoreNewFileSystem,
    RestoreOldFileSystem,
    NeedToUpdateReconnectNvKey,
    RestartNvKeyUpdate
}
