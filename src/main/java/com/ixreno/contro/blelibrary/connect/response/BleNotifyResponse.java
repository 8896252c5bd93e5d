package com.ixreno.contro.blelibrary.connect.response;

import java.util.UUID;

/**
 * Status arrives through onResponse(int); each notified value arrives separately through onNotify.
 */
public interface BleNotifyResponse extends BleResponse {

    /**
     * notify data
     * @param service
     * @param character
     * @param value
     */
    void onNotify(UUID service, UUID character,  byte[] value);

}
