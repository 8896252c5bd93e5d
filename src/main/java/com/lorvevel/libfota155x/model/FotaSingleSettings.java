package com.lorvevel.libfota155x.model;

/**
 * Settings of a single-device FOTA run. eraseSlidingWindow is the number of commands sent ahead of
 * their responses.
 */
public class FotaSingleSettings {
    public int batteryThreshold = 50;
    public int programInterval = 0;
    public int eraseSlidingWindow = 4;
}
