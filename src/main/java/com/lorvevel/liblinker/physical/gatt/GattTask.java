/*
 * Describes one queued GATT operation: its type, its target gatt, a type-specific parameter
 * object, and timeout and retry settings. Static factories build each kind with the matching
 * parameter class, and the typed getters cast the stored parameter back. A caller must therefore
 * pick the getter that matches getType or get a ClassCastException. Factories that need a device,
 * characteristic or link parameter return null when it is null, so callers must check before
 * queuing.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lorvevel.liblinker.model.GattLinkParam;

import java.util.UUID;

class GattTask<T> {

    private TaskType Type;
    private BluetoothGatt Gatt;
    /**
     * Null for DISCONNECT and DISCOVER_SERVICES tasks; for INITIALIZE_TXRX it holds the
     * GattLinkParam itself rather than a GattTaskParam subclass.
     */
    private T Param;
    private int TimeoutMs;
    private int MaxRetryCount;
    private int RetryCount;

    public GattTask(TaskType type, BluetoothGatt gatt, T param){
        Type = type;
        Gatt = gatt;
        Param = param;
        // Defaults are a 5000 ms timeout, up to 2 retries and none used yet; the setters change
        // them per task.
        TimeoutMs = 5000;
        MaxRetryCount = 2;
        RetryCount = 0;
    }

    public BluetoothGatt getGatt() {
        return Gatt;
    }

    public TaskType getType() {
        return Type;
    }

    public int getTimeoutMs() {
        return TimeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        TimeoutMs = timeoutMs;
    }

    public int getMaxRetryCount() {
        return MaxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        MaxRetryCount = maxRetryCount;
    }

    public int getRetryCount() {
        return RetryCount;
    }

    public void setRetryCount(int retryCount) {
        RetryCount = retryCount;
    }

    /**
     * A cast of null always succeeds, so on a task with no parameter every typed getter returns
     * null instead of throwing.
     */
    public ConnectParam getConnectParam() {
        return (ConnectParam)Param;
    }

    public MtuParam getMtuParam() {
        return (MtuParam)Param;
    }

    public ConnectionPriorityParam getConnectionPriorityParam() {
        return (ConnectionPriorityParam)Param;
    }

    public NotificationParam getNotificationParam() {
        return (NotificationParam)Param;
    }

    public WriteCharacteristicParam getWriteCharacteristicParam() {
        return (WriteCharacteristicParam)Param;
    }

    public ReadCharacteristicParam getReadCharacteristicParam() {
        return  (ReadCharacteristicParam)Param;
    }
    public WriteDescriptorParam getWriteDescriptorParam() {
        return (WriteDescriptorParam)Param;
    }
    public GattLinkParam getGattLinkParam() {
        return (GattLinkParam)Param;
    }

    public static GattTask createConnectTask(BluetoothDevice btDevice) {
        GattTask ret = null;
        if (btDevice != null) {
            // Connect tasks have no gatt; the device is carried in ConnectParam instead.
            ret = new GattTask<ConnectParam>(TaskType.CONNECT, null, new ConnectParam(btDevice));
        }
        return ret;
    }

    public static GattTask createDisconnectTask(BluetoothGatt gatt) {
        // Raw type with a null parameter; the gatt is the only target.
        return new GattTask(TaskType.DISCONNECT, gatt, null);
    }

    public static GattTask createDiscoverServiceTask(BluetoothGatt gatt) {
        return new GattTask(TaskType.DISCOVER_SERVICES, gatt, null);
    }

    public static GattTask createSetMtuTask(BluetoothGatt gatt, int mtu) {
        // Clamps the MTU to 23..517 before storing it, so 10 becomes 23, 600 becomes 517 and 247
        // is kept.
        if (mtu < 23) {
            mtu = 23;
        } else if (mtu > 517) {
            mtu = 517;
        }
        return new GattTask<MtuParam>(TaskType.SET_MTU, gatt, new MtuParam(gatt, mtu));
    }

    public static GattTask createSetConnectionPriorityTask(BluetoothGatt gatt, int connPriority) {
        // The priority is passed through unchecked.
        return new GattTask<ConnectionPriorityParam>(TaskType.SET_CONNECTION_PRIORITY, gatt, new ConnectionPriorityParam(gatt, connPriority));
    }

    public static GattTask createSetNotificationTask(BluetoothGatt gatt, BluetoothGattCharacteristic charac, boolean isEnable) {
        GattTask ret = null;
        // Only the characteristic is checked; a null gatt still yields a task.
        if (charac != null) {
            ret = new GattTask<NotificationParam>(TaskType.SET_NOTIFICATION, gatt, new NotificationParam(gatt, charac, isEnable));
        }
        return ret;
    }

    public static GattTask createWriteCharacteristicTask(BluetoothGatt gatt, BluetoothGattCharacteristic charac, byte[] data) {
        GattTask ret = null;
        if (charac != null) {
            // The data array is stored as given, so a null payload still produces a write task.
            ret = new GattTask<>(TaskType.WRITE_CHARACTERISTIC, gatt, new WriteCharacteristicParam(gatt, charac, data));
        }
        return ret;
    }

    public static GattTask createReadCharacteristicTask(BluetoothGatt gatt, BluetoothGattCharacteristic charac) {
        GattTask ret = null;
        if (charac != null) {
            ret = new GattTask<>(TaskType.READ_CHARACTERISTIC, gatt, new ReadCharacteristicParam(gatt, charac));
        }
        return ret;
    }

    public static GattTask createWriteDescriptorTask(BluetoothGatt gatt, BluetoothGattCharacteristic charac, UUID uuid, byte[] value) {
        GattTask ret = null;
        if (charac != null) {
            // Only the characteristic is checked; the descriptor UUID and value may be null.
            ret = new GattTask<>(TaskType.WRITE_DESCRIPTOR, gatt, new WriteDescriptorParam(gatt, charac, uuid, value));
        }
        return ret;
    }

    public static GattTask createInitTxRxTask(BluetoothGatt gatt, GattLinkParam gattLinkParam) {
        GattTask ret = null;
        if (gattLinkParam != null) {
            // Requires the link parameter, whose service and Tx/Rx UUIDs travel with the task; a
            // null gatt is allowed here.
            ret = new GattTask<GattLinkParam>(TaskType.INITIALIZE_TXRX, gatt, gattLinkParam);
        }
        return ret;
    }

    /**
     * One value per factory; getType tells which typed getter is valid for the stored parameter.
     */
    enum TaskType {
        CONNECT,
        DISCONNECT,
        DISCOVER_SERVICES,
        INITIALIZE_TXRX,
        WRITE_CHARACTERISTIC,
        READ_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        SET_NOTIFICATION,
        SET_MTU,
        SET_CONNECTION_PRIORITY
    }
}
