/*
 * Task parameter for a connection-priority task, storing the gatt in the inherited TargetGatt
 * field and the requested priority unchanged, without range checks.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;

class ConnectionPriorityParam extends GattTaskParam {

    private int TargetConnectionPriority;

    public int getTargetConnectionPriority() {
        return TargetConnectionPriority;
    }

    public ConnectionPriorityParam(BluetoothGatt gatt, int connPriority) {
        TargetGatt = gatt;
        TargetConnectionPriority = connPriority;
    }
}
