package com.lorvevel.libfota1568.fota.fotaSetting;

import com.lorvevel.libbase.RaceCommand.constant.FotaModeId;

/**
 * Settings of a TWS update; LorvevelFotaMgr1568.start fills them from the app's choice.
 */
public class FotaDualSettings {
    public int batteryThreshold = 50;
    /** Delay in ms before each further command is sent. */
    public int programInterval = 0;
    /** Commands sent at once when a stage with several commands starts; must be at least 1. */
    public int programSlidingWindow = 4;
    /** Pages (256 bytes each) per program command; must be at least 1. */
    public int pageCountOfWriteFlashCmd = 1;
    public FotaModeId fotaMode = FotaModeId.Active;
}
