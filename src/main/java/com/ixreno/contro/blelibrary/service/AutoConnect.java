/*
 * Keeps one bonded BLE device reconnected by alternating direct connection attempts with timed LE
 * scans for its saved MAC address. Each pass goes through startAutoConnect, which checks the
 * stored bind flag, the connection state, the DFU flag and whether the adapter is on, then either
 * connects or starts a scan. Every scan, connect and timeout is a Runnable posted on one Handler,
 * and each one loops back into startAutoConnect when it fires. cancelAutoConnect stops that loop.
 * The two counters decide when direct attempts give way to scanning.
 */
package com.ixreno.contro.blelibrary.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.blelibrary.tool.SPUtils;

public class AutoConnect {
    /**
     * Volatile so the double-checked locking in get never hands out a partly built instance.
     */
    private static volatile AutoConnect sInstance;

    private static final String TAG = AutoConnect.class.getSimpleName();
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private AutoScanCallback mLeScanCallback;
    private AutoScanRunnable mAutoScanRunnable;
    private ConnectTimeoutRunnable mConnectTimeoutRunnable;
    private ConnectingTimeoutRunnable mConnectingTimeoutRunnable;
    private Handler mHandler;
    private AutoBluetoothEnableRunnable mAutoBluetoothEnableRunnable;

    private String autoAddress;
    private boolean isScanning;
    private boolean isDfuUpgrade;

    /**
     * Direct connection attempts made since the last reset; once it reaches 5, startAutoConnect
     * scans instead of connecting.
     */
    private int autoConnectNumber = 0;
    /**
     * Scan rounds started while direct attempts are used up; at 2 the direct counter is cleared
     * again.
     */
    private int autoScanConnectNumber = 0;

    private AutoConnect(Context mContext) {
        this.mContext = mContext;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mLeScanCallback = new AutoScanCallback();
        mAutoScanRunnable = new AutoScanRunnable();
        mConnectTimeoutRunnable = new ConnectTimeoutRunnable();
        mConnectingTimeoutRunnable = new ConnectingTimeoutRunnable();
        mAutoBluetoothEnableRunnable = new AutoBluetoothEnableRunnable();
        // Built on the constructing thread's Looper, so every posted runnable and every retry runs
        // on that thread.
        mHandler = new Handler();
    }

    /**
     * Only the context from the first call is kept; contexts passed later are ignored.
     */
    public static AutoConnect get(Context context) {
        if (sInstance == null) {
            synchronized (AutoConnect.class) {
                if (sInstance == null) {
                    sInstance = new AutoConnect(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 开始重连
     */
    public void startAutoConnect() {
        boolean bindState = (boolean) SPUtils.get(mContext, "BIND_DEVICE", false);
        if (!bindState) {
            LogUtil.e(TAG, "the device is unbind");
            return;
        }

        // State 1 is treated as connecting and state 2 as connected, and both end the pass with no
        // retry scheduled.
        if (BleProfileManager.getInstance(mContext).getConnectState() == 1) {
            LogUtil.e(TAG, "the ble device is connecting");
            return;
        }

        if (BleProfileManager.getInstance(mContext).getConnectState() == 2) {
            LogUtil.e(TAG, "the ble device is connected");
            return;
        }

        if (isDfuUpgrade) {
            LogUtil.e(TAG, "the ble device is dfu");
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            LogUtil.e(TAG, "the bluetooth is not enable");
            // Polls every 10 s until the adapter is on, because this runnable just calls
            // startAutoConnect again.
            mHandler.postDelayed(mAutoBluetoothEnableRunnable, 10000);
            return;
        } else {
            mHandler.removeCallbacks(mAutoBluetoothEnableRunnable);
        }

        // The saved MAC is kept in a field so the scan callback can match devices against it.
        autoAddress = (String) SPUtils.get(mContext, "MAC", "");
        if (TextUtils.isEmpty(autoAddress)) {
            LogUtil.e(TAG, "the bluetooth mac is empty");
            return;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(autoAddress);
        if (device == null) {
            LogUtil.e(TAG, "the device is null");
            startAutoScan();
            return;
        }

        // A device with no name is located by scanning instead of being connected to directly.
        if (TextUtils.isEmpty(device.getName())) {
            LogUtil.e(TAG, "the device name is null");
            startAutoScan();
            return;
        }

        // Trace: calls 1 to 5 connect directly. Call 6 scans and sets the scan count to 1. After
        // that 60 s scan, call 7 scans again and reaches 2, which resets the direct count to 0, so
        // call 8 connects directly. Each direct attempt sets the scan count back to 0.
        if (autoConnectNumber >= 5) {
            startAutoScan();
            autoScanConnectNumber++;
            if (autoScanConnectNumber >= 2) {
                autoConnectNumber = 0;
            }
            return;
        }

        BleProfileManager.getInstance(mContext).connectDevice(device);
        // If nothing cancels it within 15 s, ConnectTimeoutRunnable disconnects and retries.
        mHandler.postDelayed(mConnectTimeoutRunnable, 15000L);
        autoConnectNumber++;
        autoScanConnectNumber = 0;
    }

    public void cancelConnectTimeout() {
        if (mConnectTimeoutRunnable != null) {
            mHandler.removeCallbacks(mConnectTimeoutRunnable);
        }
    }

    public void cancelConnectingTimeout() {
        if (mConnectingTimeoutRunnable != null) {
            mHandler.removeCallbacks(mConnectingTimeoutRunnable);
        }
    }

    /**
     * Posted when the link reports connecting, so a connection that stalls is also dropped and
     * retried after 15 s.
     */
    public void startConnectingTimeout() {
        mHandler.postDelayed(mConnectingTimeoutRunnable, 15000L);
    }

    /**
     * 取消重连
     */
    public void cancelAutoConnect() {
        // Scanning is stopped only when it is flagged as running. The timeouts and both counters
        // are reset either way, so the next pass starts with direct attempts again.
        if (isScanning) {
            if (mLeScanCallback != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            if (mAutoScanRunnable != null) {
                mHandler.removeCallbacks(mAutoScanRunnable);
            }
            isScanning = false;
        }

        if (mConnectingTimeoutRunnable != null) {
            mHandler.removeCallbacks(mConnectingTimeoutRunnable);
        }

        if (mConnectTimeoutRunnable != null) {
            mHandler.removeCallbacks(mConnectTimeoutRunnable);
        }
        autoConnectNumber = 0;
        autoScanConnectNumber = 0;
    }

    private void startAutoScan() {
        if (mLeScanCallback == null) {
            mLeScanCallback = new AutoScanCallback();
        }
        mBluetoothAdapter.startLeScan(mLeScanCallback);

        if (mAutoScanRunnable == null) {
            mAutoScanRunnable = new AutoScanRunnable();
        }
        // The scan runs for 60 s, and then AutoScanRunnable stops it and starts another pass.
        mHandler.postDelayed(mAutoScanRunnable, 60000L);
        isScanning = true;
    }

    public void setDfuUpgrade(boolean dfuUpgrade) {
        isDfuUpgrade = dfuUpgrade;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public void onDestroy() {
        if (mHandler != null) {
            // A null token removes every pending runnable, which stops all scheduled retries and
            // timeouts.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private class AutoScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The scan is cancelled and the counters reset before connecting, which also removes
            // the pending 60 s scan end so it cannot start a parallel pass.
            if (device != null && device.getAddress().equals(autoAddress)) {
                cancelAutoConnect();
                BleProfileManager.getInstance(mContext).connectDevice(device);
                mHandler.postDelayed(mConnectTimeoutRunnable, 15000L);
            }
        }
    }

    private class AutoScanRunnable implements Runnable {

        @Override
        public void run() {
            if (mLeScanCallback != null) {
                // Stops the scan but leaves isScanning set, so a later cancelAutoConnect still
                // calls stopLeScan.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                mLeScanCallback = new AutoScanCallback();
            }
            startAutoConnect();
        }
    }

    private class ConnectTimeoutRunnable implements Runnable {

        @Override
        public void run() {
            LogUtil.d(getClass().getSimpleName(), "connect time out");
            // Drops the stalled attempt before startAutoConnect checks the state, so the retry is
            // not blocked by the connecting check.
            BleProfileManager.getInstance(mContext).disconnectDevice();
            startAutoConnect();
        }
    }

    private class ConnectingTimeoutRunnable implements Runnable {

        @Override
        public void run() {
            LogUtil.d(getClass().getSimpleName(), "connecting time out");
            BleProfileManager.getInstance(mContext).disconnectDevice();
            startAutoConnect();
        }
    }

    private class AutoBluetoothEnableRunnable implements Runnable {

        @Override
        public void run() {
            startAutoConnect();
        }
    }

}
