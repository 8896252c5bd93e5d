package com.lorvevel.libfota155x.model;

/**
 * Settings of a TWS FOTA run. programSlidingWindow is the number of commands sent ahead of their
 * responses.
 */
public class FotaDualSettings {
    public int batteryThreshold = 50;
    public int programInterval = 0;
    public int programSlidingWindow = 4;
}
