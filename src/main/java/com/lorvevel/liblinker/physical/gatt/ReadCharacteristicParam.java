/*
 * Carries the characteristic a GATT read task targets, along with the inherited target connection;
 * the constructor sets both.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

class ReadCharacteristicParam extends GattTaskParam {

    private BluetoothGattCharacteristic TargetCharacteristic;

    public BluetoothGattCharacteristic getTargetCharacteristic() {
        return TargetCharacteristic;
    }

    public ReadCharacteristicParam(BluetoothGatt gatt, BluetoothGattCharacteristic charac) {
        TargetGatt = gatt;
        TargetCharacteristic = charac;
    }
}
