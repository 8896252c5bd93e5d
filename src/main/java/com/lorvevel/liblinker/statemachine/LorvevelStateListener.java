/*
 * Callbacks a state machine user receives: MTU changes, received data, and each link state change
 * or failure.
 */
package com.lorvevel.liblinker.statemachine;

public interface LorvevelStateListener {
    void onMtuChanged(int mtu);

    void onDataReceived(byte[] data);

    void onConnected();

    void onInitialized();

    void onDisconnected();

    void onFailed(int errorCode);

    void onWaitingConnectable();
}
