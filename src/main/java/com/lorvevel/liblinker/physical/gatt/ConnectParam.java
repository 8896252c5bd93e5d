/*
 * Task parameter for a connect task, carrying only the target device; createConnectTask builds it.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothDevice;

class ConnectParam extends GattTaskParam {

    private BluetoothDevice TargetBtDevice;

    public BluetoothDevice getTargetBtDevice() {
        return TargetBtDevice;
    }

    public ConnectParam(BluetoothDevice btDevice) {
        TargetBtDevice = btDevice;
    }
}
