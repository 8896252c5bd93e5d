/*
 * Task parameter for a notification change. It holds the gatt in the inherited TargetGatt field,
 * the characteristic, and the desired state, where true asks to enable and false to disable;
 * createSetNotificationTask rejects a null characteristic.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class NotificationParam extends GattTaskParam {

    private BluetoothGattCharacteristic TargetCharacteristic;
    private boolean TargetState;

    public BluetoothGattCharacteristic getTargetCharacteristic() {
        return TargetCharacteristic;
    }

    public boolean getTargetState() {
        return TargetState;
    }

    public NotificationParam(BluetoothGatt gatt, BluetoothGattCharacteristic charac, boolean isEnable) {
        TargetGatt = gatt;
        TargetCharacteristic = charac;
        TargetState = isEnable;
    }
}
