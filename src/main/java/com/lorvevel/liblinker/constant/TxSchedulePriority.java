package com.lorvevel.liblinker.constant;

/** Queue of TxScheduler an item goes to. */
public enum TxSchedulePriority {
    High,
    Middle,
    Low
}
