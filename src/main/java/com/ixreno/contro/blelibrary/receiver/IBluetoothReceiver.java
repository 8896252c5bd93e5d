package com.ixreno.contro.blelibrary.receiver;

import com.ixreno.contro.blelibrary.receiver.listener.BluetoothReceiverListener;

/**
 * <p>描述：对外暴露的注册接口</p>
 * 1.新增注册接口<br>
 * 2.注册之后只要状态发生变化就会通知注册它的一方<br>
 */

public interface IBluetoothReceiver {
    /**
     * 注册蓝牙状态广播接收者
     *
     * @param listener 蓝牙状态变化监听器
     *                 注册{@link BluetoothReceiverListener#getName()}
     */
    void register(BluetoothReceiverListener listener);

}
