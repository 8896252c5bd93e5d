/*
 * Abstract adapter that gives Nordic's ProfileDataCallback an empty onDataReceived, so a subclass
 * overrides only what it needs and can still be passed where a BleReceiveCallback is expected.
 */
package com.ixreno.contro.blelibrary.callback;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

//实现 ProfileDataCallback 和 BleReceiveCallback
//在多接口继承的情况下 选择性重写部分方法
public abstract class BleReceiveDataCallback implements ProfileDataCallback, BleReceiveCallback {

    @Override
    public void onDataReceived(BluetoothDevice device, Data data) {
        // 具体方法由子类实现
    }
}
