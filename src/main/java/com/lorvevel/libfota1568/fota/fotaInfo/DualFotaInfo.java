package com.lorvevel.libfota1568.fota.fotaInfo;

/**
 * What the two earbuds reported before a TWS update.
 */
public class DualFotaInfo {
}
