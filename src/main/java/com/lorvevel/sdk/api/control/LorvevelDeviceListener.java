package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

/**
 * Result of a request (onRead) or a change the device reports (onChanged).
 */
public interface LorvevelDeviceListener {
    void onRead(LorvevelStatusCode statusCode, LorvevelBaseMsg msg);

    void onChanged(LorvevelStatusCode statusCode, LorvevelBaseMsg msg);
}
