/*
 * Callbacks of an SPP link: received bytes, connection and initialization steps, errors and
 * reconnect readiness.
 */
package com.lorvevel.liblinker.physical.spp;

public interface SppListener {
    void onSppDataReceived(byte[] data);

    void onSppConnected();

    void onSppInitialized();

    void onSppDisconnected();

    void onSppError(int errorCode);

    void onSppWaitingReady();

    void onSppReadyToReconnect();
}
