package com.lorvevel.sdk.api.utils;

/**
 * Chip family of the connected device, taken from the chip name it reports.
 */
public enum ChipType {
    UNKNOWN,
    AB155x,
    AB1562,
    AB1562E,
    AB1568,
    AB1565_DUAL,
    AB1568_DUAL,
}
