package com.lorvevel.libfota1568.fota.fotaInfo;

/**
 * What a single device reported before an update.
 */
public class SingleFotaInfo {
}
