/*
 * Listener contract for a BLE manager's device lifecycle: scanning, connecting, service discovery,
 * readiness or lack of support, disconnecting, and outgoing data. Every callback except
 * onDataWrite receives the BluetoothDevice concerned, and onDataWrite receives only the bytes
 * written.
 */
package com.ixreno.contro.blelibrary.callback;

import android.bluetooth.BluetoothDevice;

public interface BleManagerListener {
    //扫描到设备
    void onScanDevice(BluetoothDevice bluetoothDevice);

    void onServicesDiscovered(BluetoothDevice bluetoothDevice);

    void onDeviceReady(BluetoothDevice bluetoothDevice);

    void onDeviceNoSupport(BluetoothDevice bluetoothDevice);

    void onConnecting(BluetoothDevice bluetoothDevice);
    //连接失败
    void onConnectFail(BluetoothDevice bluetoothDevice);

    void onDisConnecting(BluetoothDevice bluetoothDevice);
    //断开连接
    void onDisConnect(BluetoothDevice bluetoothDevice);

    void onConnectSuccess(BluetoothDevice bluetoothDevice);
    //发送数据
    void onDataWrite(byte[] valueData);
}
