package com.lorvevel.libfota1562.constant;

/**
 * The next action the TWS FOTA flow takes after a state query.
 */
public enum FotaDualActionEnum {
    UNKNOWN,
    StartFota,
    TwsCommit,
    Reset,
    Cancel,
    FotaComplete,
    RestoreNewFileSystem
}
