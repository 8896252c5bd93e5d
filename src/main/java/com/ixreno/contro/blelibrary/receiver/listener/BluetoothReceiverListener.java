/*
 * Public base for Bluetooth state callbacks; each one is told apart by its name, and only
 * asynchronous invocation is allowed.
 */
package com.ixreno.contro.blelibrary.receiver.listener;

/**
 * <p>描述：蓝牙状态公开回调</p>
 */

public abstract class BluetoothReceiverListener extends AbsBluetoothListener {
    /**
     * 连接器名称，保证唯一性
     *
     * @return 连接器名称
     */
    public abstract String getName();

    /**
     * This is final and always throws, so these listeners are never driven through the synchronous
     * path.
     */
    @Override
    public final void onSyncInvoke(Object... args) {
        throw new UnsupportedOperationException();
    }
}
