package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

/** EQ settings; the content is the list itself. Callers set RUNNING_PEQ_STATUS where the running EQ is meant. */
public class LorvevelEQStatusMsg extends LorvevelBaseMsg {
    public LorvevelEQStatusMsg(LinkedList<LorvevelEQSettings> content) {
        setMessageId(LorvevelMessageID.PEQ_INFO);
        setMsgContent(content);
    }
}
