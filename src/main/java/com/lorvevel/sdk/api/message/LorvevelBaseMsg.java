/*
 * Wraps one message as an ID, a push flag and an untyped content object, so a receiver reads
 * getMsgID to decide what to cast getMsgContent to.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelBaseMsg implements Serializable {
    public LorvevelMessageID getMsgID() {
        return this.messageId;
    }

    public Object getMsgContent() {
        return this.msgContent;
    }

    public boolean isPush() {
        return this.isPush;
    }

    public void setPush(boolean isPush) {
        this.isPush = isPush;
    }

    public void setMessageId(LorvevelMessageID messageId) {
        this.messageId = messageId;
    }

    public void setMsgContent(Object msgContent) {
        this.msgContent = msgContent;
    }

    @SerializedName("messageId")private LorvevelMessageID messageId;
    @SerializedName("isPush")private boolean isPush;
    /**
     * Typed as Object, so when Gson reads this back, JSON objects come back as maps instead of the
     * original content class.
     */
    @SerializedName("msgContent")private Object msgContent;
}
