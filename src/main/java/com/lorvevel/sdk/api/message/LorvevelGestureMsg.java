package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.List;

/** Gesture-to-action settings. */
public class LorvevelGestureMsg extends LorvevelBaseMsg {
    public LorvevelGestureMsg(List<LorvevelGestureSettings> content) {
        setMessageId(LorvevelMessageID.GESTURE_STATUS);
        setMsgContent(content);
    }
}
