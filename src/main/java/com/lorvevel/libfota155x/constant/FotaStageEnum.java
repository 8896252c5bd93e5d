/*
 * Orders the FOTA stages, with the single-device stages first and their Tws counterparts after.
 * Listeners receive ordinals, so adding or reordering constants changes those numbers.
 */
package com.lorvevel.libfota155x.constant;

/**
 * The FOTA stages; listeners get the ordinal of the stage that failed.
 */
public enum FotaStageEnum {
    None,
    /**
     * This is the index a FotaStage holds until its subclass sets its own.
     */
    Unknown,
    Start,
    Cancel,
    Ping,
    QueryState,
    WriteState,
    CheckIntegrity,
    GetAgentClientVersion,
    GetModelName,
    GetLeLinkStatus,
    SetLeConnectionParam,
    TwsActiveFotaPreparation,
    InquiryFota,
    GetBattery,
    StartTranscation,
    GetEraseStatus,
    ComparePartition,
    ErasePartition,
    WriteFlash,
    Commit,
    CheckAgentChannel,
    TwsQueryPartition,
    TwsQueryState,
    TwsStartTranscation,
    TwsWriteState,
    TwsGetEraseStatus,
    TwsComparePartition,
    TwsErasePartition,
    RoleSwitch,
    TwsCommit
}
