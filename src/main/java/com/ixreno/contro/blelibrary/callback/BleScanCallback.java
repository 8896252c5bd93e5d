/*
 * Reports found devices and three non-success scan outcomes: a failure with a message, a scan
 * already running, and no scan support.
 */
package com.ixreno.contro.blelibrary.callback;

import android.bluetooth.BluetoothDevice;

public interface BleScanCallback {

    void onScanDevice(BluetoothDevice device);
    //扫描失败
    void onScanFail(String failMsg);
    //已经进行了扫描操作
    void onAlreadyScan();
    //当前设备不支持扫描操作
    void onScanNoSupport();
}
