package com.lorvevel.liblinker.host;

/** State of a host's link: connected, initialized (ready for data), disconnected, failed. */
public interface HostStateListener {
    void onHostConnected();

    void onHostDisconnected();

    void onHostInitialized();

    void onHostError(int errorCode);

    void onHostWaitingConnectable();
}
