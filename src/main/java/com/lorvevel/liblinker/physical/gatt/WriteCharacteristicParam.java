/*
 * Task parameter for a characteristic write. It keeps the gatt in the inherited TargetGatt field,
 * plus the target characteristic and the payload array by reference, so later changes to the
 * caller's array show through getTargetData.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class WriteCharacteristicParam extends GattTaskParam {

    private BluetoothGattCharacteristic TargetCharacteristic;
    private byte[] TargetData;

    public BluetoothGattCharacteristic getTargetCharacteristic() {
        return TargetCharacteristic;
    }

    public byte[] getTargetData() {
        return TargetData;
    }

    public WriteCharacteristicParam(BluetoothGatt gatt, BluetoothGattCharacteristic charac, byte[] data) {
        TargetGatt = gatt;
        TargetCharacteristic = charac;
        TargetData = data;
    }
}
