package com.lorvevel.libfota1562.constant;

/**
 * The FOTA stages; listeners get the ordinal of the stage that failed.
 */
public enum FotaStageEnum {
    None,
    Unknown,
    GetRofsVersion,
    GetBattery,
    StartTranscation,
    GetEraseStatus,
    EraseFlashPartition,
    WriteFlash,
    CheckIntegrity,
    ComparePartitionFS,
    TwsGetEraseStatus,
    Command
}
