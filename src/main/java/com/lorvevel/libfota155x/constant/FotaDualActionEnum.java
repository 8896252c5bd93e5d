package com.lorvevel.libfota155x.constant;

/**
 * The next action the TWS FOTA flow suggests after a state query.
 */
public enum FotaDualActionEnum {
    UNKNOWN,
    StartFota,
    RoleSwitch,
    TwsCommit,
    StartNvKeyUpdate,
    FotaComplete
}
