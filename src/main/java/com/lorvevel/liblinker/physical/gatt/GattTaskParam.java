package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;

/** Parameters of a GattTask; each kind of task adds its own. */
class GattTaskParam {
    protected BluetoothGatt TargetGatt;
}
