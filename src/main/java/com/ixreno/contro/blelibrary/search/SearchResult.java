package com.ixreno.contro.blelibrary.search;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a search, with its signal strength and (BLE only) its advertising record.
 */
public class SearchResult {

    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;

    public SearchResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
