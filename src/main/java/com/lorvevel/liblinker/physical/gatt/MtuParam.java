/*
 * Task parameter for an MTU request; createSetMtuTask clamps the value to 23..517 before it
 * reaches here.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;

class MtuParam extends GattTaskParam {

    private int TargetMTU;

    public int getTargetMTU() {
        return TargetMTU;
    }

    public MtuParam(BluetoothGatt gatt, int mtu) {
        TargetGatt = gatt;
        TargetMTU = mtu;
    }
}
