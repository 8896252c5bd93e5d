package com.lorvevel.sdk.api.utils;

/**
 * Module ids of the status changes the earbuds push (RACE 0x0901 indications). AB155x/AB1562 pass the module id of
 * the indication as it is, AB1568 passes 200 + module id, and the ANC manager reports environment detection data as 300.
 */
public enum LorvevelNotifyModuleId {
    NOTIFY_ANC_STATUS(5),
    NOTIFY_AGENT_BATTERY(0x0101),
    NOTIFY_PARTNER_BATTERY(0x0102),
    NOTIFY_BOX_BATTERY(0x0103),
    NOTIFY_AWS_STATE(0x0104),
    NOTIFY_TOUCH_STATE(200),
    NOTIFY_ENVIRONMENT_DETECTION_INFO(300);

    private final int mValue;

    LorvevelNotifyModuleId(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
