package com.lorvevel.libfota1562.model;

import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;

/**
 * Settings of a single-device FOTA run and the action it carries out.
 */
public class FotaSingleSettings {
    public int batteryThreshold = 50;
    public FotaSingleActionEnum actionEnum = FotaSingleActionEnum.UNKNOWN;
}
