package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/** Find-my-buds state. */
public class LorvevelMyBudsMsg extends LorvevelBaseMsg {
    public LorvevelMyBudsMsg(LorvevelMyBudsInfo content) {
        setMessageId(LorvevelMessageID.FIND_ME_STATUS);
        setMsgContent(content);
    }
}
