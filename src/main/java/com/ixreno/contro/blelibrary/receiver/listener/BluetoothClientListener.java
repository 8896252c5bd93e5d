/*
 * Base for listeners created along with the client; only the synchronous path may be used, because
 * asynchronous invocation is blocked.
 */
package com.ixreno.contro.blelibrary.receiver.listener;

/**
 * <p>描述：BluetoothClient创建时初始化的监听器</p>
 */

public abstract class BluetoothClientListener extends AbsBluetoothListener {
    /**
     * This is final and always throws, so subclasses cannot take calls through onInvoke.
     */
    @Override
    public final void onInvoke(Object... args) {
        throw new UnsupportedOperationException();
    }
}
