package com.lorvevel.libfota1562.model;

import com.lorvevel.libfota1562.constant.FotaDualActionEnum;

/**
 * Settings of a TWS FOTA run and the action it carries out.
 */
public class FotaDualSettings {
    public int batteryThreshold = 50;
    public FotaDualActionEnum actionEnum = FotaDualActionEnum.UNKNOWN;
}
