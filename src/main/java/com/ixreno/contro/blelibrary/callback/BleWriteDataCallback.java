/*
 * Abstract adapter with empty bodies for both Nordic data callbacks, sent and received, so a
 * subclass overrides only the one it uses while still counting as a BleWriteCallback.
 */
package com.ixreno.contro.blelibrary.callback;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.profile.ProfileDataCallback;
import no.nordicsemi.android.ble.data.Data;

public abstract class BleWriteDataCallback implements ProfileDataCallback, BleWriteCallback, DataSentCallback {

    @Override
    public void onDataSent(BluetoothDevice device, Data data) {

    }

    @Override
    public void onDataReceived(BluetoothDevice device, Data data) {

    }

}
