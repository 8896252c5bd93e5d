package com.ixreno.contro.blelibrary.model;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

/**
 * The GATT services a connected device offers, handed to a connect response.
 */
public class BleGattProfile {

    private final List<BluetoothGattService> mServices = new ArrayList<>();

    public BleGattProfile(List<BluetoothGattService> services) {
        if (services != null) {
            mServices.addAll(services);
        }
    }

    public List<BluetoothGattService> getServices() {
        return mServices;
    }
}
