package com.ixreno.contro.blelibrary.receiver.listener;

/**
 * Base of the library's listeners: one is called on the posting thread, the other synchronously.
 */
public abstract class AbsBluetoothListener {

    public abstract void onInvoke(Object... args);

    public abstract void onSyncInvoke(Object... args);
}
