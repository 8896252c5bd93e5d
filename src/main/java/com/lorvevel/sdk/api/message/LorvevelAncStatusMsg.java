package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

/** ANC settings read from or pushed by the device. */
public class LorvevelAncStatusMsg extends LorvevelBaseMsg {
    public LorvevelAncStatusMsg(LinkedList<LorvevelAncSettings> content) {
        setMessageId(LorvevelMessageID.ANC_STATUS);
        setMsgContent(content);
    }
}
