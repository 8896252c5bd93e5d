package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

/** The agent and, when there is one, the partner earbud. */
public class LorvevelDeviceInfoMsg extends LorvevelBaseMsg {
    public LorvevelDeviceInfoMsg(LinkedList<LorvevelDevice> content) {
        setMessageId(LorvevelMessageID.DEVICE_INFO);
        setMsgContent(content);
    }
}
