/*
 * Declares the operations a BLE manager exposes: initialisation, scanning that reports through a
 * BleScanCallback, connecting to and disconnecting from a single BluetoothDevice, sending and
 * clearing outgoing byte data, and registering BleManagerListener observers. It also holds a
 * device-type integer with a setter and getter. Connection state and MTU size come back as plain
 * ints, and their meaning is left to implementations.
 */
package com.ixreno.contro.blelibrary.service;

import android.bluetooth.BluetoothDevice;

import com.ixreno.contro.blelibrary.callback.BleManagerListener;
import com.ixreno.contro.blelibrary.callback.BleScanCallback;

public interface IBleProfileManger {

    /**
     * 初始化蓝牙
     */
    void init();

    /**
     * 开始扫描蓝牙
     */
    void startScanDevice(BleScanCallback bleScanCallback);

    /**
     * 停止扫描
     */
    void stopScanDevice();

    /**
     * 连接蓝牙设备
     */
    void connectDevice(BluetoothDevice device);

    /**
     * 断开连接的设备
     */
    void disconnectDevice();

    /**
     * 获取设备的连接的状态
     */
    int getConnectState();

    /**
     * 获取已经连接设备
     */
    BluetoothDevice getConnectDevice();

    /**
     * 注册监听
     */
    void registerListener(BleManagerListener bleSdkListener);

    /**
     * 解除注册
     */
    void unregisterListener(BleManagerListener bleSdkListener);

    /**
     * 通过ble主动给设备发送数据
     */
    void sendDataToDevice(byte[] data);

    /**
     * 清除发送数据
     */
    void clearSendData();

    BleSend getSendCommand();

    /**
     * 设置设备的类型
     */
    void setDeviceType(int deviceType);

    int getDeviceType();

    int getMtuSize();

}
