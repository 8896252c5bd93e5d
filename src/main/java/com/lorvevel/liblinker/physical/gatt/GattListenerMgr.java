/*
 * Keeps at most one GattListener per device address and fans each GATT event out to every
 * registered listener. Dispatch does not filter by address: each listener gets the event whatever
 * gatt it concerns, so any filtering is up to the listener. Registration, removal and every
 * dispatch method except onGattCharacteristicChanged run under the manager's monitor. As a result,
 * adding or removing a listener waits until the current broadcast finishes, and callbacks run on
 * the caller's thread while that lock is held.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class GattListenerMgr {

    /**
     * Keyed by device address; the concurrent map lets onGattCharacteristicChanged iterate without
     * the lock, seeing a weakly consistent view if registration changes mid-loop.
     */
    private ConcurrentHashMap<String, GattListener> mAddrListenerMap = new ConcurrentHashMap<>();

    public GattListenerMgr() {
    }

    public void addListener(String bleAddr, GattListener listener) {
        synchronized (this) {
            // A null address or listener is ignored silently. A second listener for an address
            // already present is dropped and the first is kept, so removeListener must come before
            // a replacement.
            if (bleAddr != null && listener != null) {
                if (mAddrListenerMap.containsKey(bleAddr)) {
                    return;
                }

                mAddrListenerMap.put(bleAddr, listener);
            }
        }
    }

    public void removeListener(String bleAddr) {
        synchronized (this) {
            // Null is ignored; removing an address that is not present changes nothing.
            if (bleAddr == null) {
                return;
            }

            mAddrListenerMap.remove(bleAddr);
        }
    }

    public void clearListener() {
        synchronized (this) {
            mAddrListenerMap.clear();
        }
    }

    public void onGattTaskTimeout(BluetoothGatt gatt, String taskTimeout, int errCode) {
        synchronized (this) {
            // Delivery order follows map iteration order, not registration order.
            for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
                listener.getValue().onGattTaskTimeout(gatt, taskTimeout, errCode);
            }
        }
    }

    public void onGattFailed(BluetoothGatt gatt, String failReason, int errCode) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
                listener.getValue().onGattFailed(gatt, failReason, errCode);
            }
        }
    }

    public void onGattConnected(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
                listener.getValue().onGattConnected(gatt);
            }
        }
    }

    public void onGattDisconnected(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
                listener.getValue().onGattDisconnected(gatt);
            }
        }
    }

    public void onGattMtuChanged(BluetoothGatt gatt, int mtu, int errCode) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
                listener.getValue().onGattMtuChanged(gatt, mtu, errCode);
            }
        }
    }

    public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charac) {
        // Runs without the monitor, so it never waits for an add, a remove or another broadcast,
        // and listeners may receive this event concurrently with others.
        for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
            listener.getValue().onGattCharacteristicChanged(gatt, charac);
        }
    }

    public void onGattServicesDiscovered(BluetoothGatt gatt, int errCode) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
                listener.getValue().onGattServicesDiscovered(gatt, errCode);
            }
        }
    }

    public void onGattNotificationStateChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charac, boolean isEnable, int errCode) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
                listener.getValue().onGattNotificationStateChanged(gatt, charac, isEnable, errCode);
            }
        }
    }

    public void onGattWaitingReady() {
        synchronized (this) {
            for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
                listener.getValue().onGattWaitingReady();
            }
        }
    }

    /**
     * Passes the address unchanged to each listener, not just to the one registered under it.
     */
    public void onGattReadyToReconnect(String bleAddr) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
                listener.getValue().onGattReadyToReconnect(bleAddr);
            }
        }
    }

    public void onGattTxRxInitialized(BluetoothGatt gatt) {
        synchronized (this) {
            for (Map.Entry<String, GattListener> listener : mAddrListenerMap.entrySet()) {
                listener.getValue().onGattTxRxInitialized(gatt);
            }
        }
    }
}
