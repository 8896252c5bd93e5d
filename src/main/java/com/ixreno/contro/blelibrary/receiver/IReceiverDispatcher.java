package com.ixreno.contro.blelibrary.receiver;

import com.ixreno.contro.blelibrary.receiver.listener.BluetoothReceiverListener;

import java.util.List;

/**
 * <p>描述：广播接收者分发器协议</p>
 * 1.某些请求需要监听多种状态广播，当接收到某个状态广播的时候通知所有监听该状态的请求发生了变化<br>
 */

public interface IReceiverDispatcher {
    /**
     * 获取广播监听器
     *
     * @param type 蓝牙广播类型
     * @return 监听器列表
     */
    List<BluetoothReceiverListener> getListeners(Class<?> type);
}
