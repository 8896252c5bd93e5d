/*
 * Task parameter for a descriptor write. The gatt goes in the inherited TargetGatt field,
 * alongside the owning characteristic, the descriptor UUID and the value array, all stored by
 * reference without checks; createWriteDescriptorTask only ensures the characteristic is non-null.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

class WriteDescriptorParam extends GattTaskParam {

    private BluetoothGattCharacteristic TargetCharacteristic;
    private UUID TargetUuid;
    private byte[] TargetValue;

    public BluetoothGattCharacteristic getTargetCharacteristic() {
        return TargetCharacteristic;
    }

    public UUID getTargetUuid() {
        return TargetUuid;
    }

    public byte[] getTargetValue() {
        return TargetValue;
    }

    public WriteDescriptorParam(BluetoothGatt gatt, BluetoothGattCharacteristic charac, UUID uuid, byte[] value) {
        TargetGatt = gatt;
        TargetCharacteristic = charac;
        TargetUuid = uuid;
        TargetValue = value;
    }
}
