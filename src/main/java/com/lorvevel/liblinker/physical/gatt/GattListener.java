/*
 * Callbacks for GATT link events, from connection and disconnection through service discovery, MTU
 * and notification changes and characteristic updates, to timeouts and failures. GattListenerMgr
 * forwards each event to every registered implementation.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface GattListener {

    void onGattConnected(BluetoothGatt gatt);

    void onGattDisconnected(BluetoothGatt gatt);

    void onGattTaskTimeout(BluetoothGatt gatt, String taskTimeout, int errCode);

    void onGattFailed(BluetoothGatt gatt, String failReason, int errCode);

    void onGattMtuChanged(BluetoothGatt gatt, int mtu, int errCode);

    void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charac);

    void onGattServicesDiscovered(BluetoothGatt gatt, int errCode);

    void onGattNotificationStateChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charac, boolean isEnable, int errCode);

    void onGattWaitingReady();

    void onGattTxRxInitialized(BluetoothGatt gatt);

    /**
     * Unlike the other events, this one carries an address string rather than a gatt handle.
     */
    void onGattReadyToReconnect(String bleAddr);
}
