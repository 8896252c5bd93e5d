/*
 * Runs as a sticky service that becomes a foreground service on Android O and later. It registers
 * itself as the BLE manager's listener and starts the AutoConnect loop as soon as it is created.
 * Connection events from the manager control AutoConnect's timeouts. A connecting event swaps the
 * connect timeout for the connecting timeout. A ready device cancels reconnection. A disconnect or
 * failure clears both timeouts and starts a new pass after 2 s. A broadcast receiver handles
 * Bluetooth adapter on and off changes in the same way, and teardown in onDestroy undoes the
 * registrations made in onCreate.
 */
package com.ixreno.contro.blelibrary.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ixreno.contro.blelibrary.R;
import com.ixreno.contro.blelibrary.callback.BleManagerListener;
import com.ixreno.contro.blelibrary.tool.LogUtil;

public class BleLiteService extends Service implements BleManagerListener {

    private static final String TAG = BleLiteService.class.getSimpleName();
    private Context mContext;
    private LocalBroadcastReceiver mLocalBroadcastReceiver;
    private AlertDialog mFindPhoneDialog;
    private static final String CHANNEL_ID_STRING = "LookFitService_Channel";
    /**
     * Created when the instance is constructed, so the delayed reconnect lambdas run on the main
     * thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Order matters: the listener must be registered in initBluetooth before startAutoConnect,
        // or events from that first attempt would not reach this service.
        initBroadcast();
        initNotification();
        initBluetooth();
        LogUtil.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        // Asks the system to recreate the service after it is killed, which runs onCreate and
        // restarts auto-connect.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind");
        // Returning null means clients cannot bind, so the service is used only in its started
        // form.
        return null;
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true removes the foreground notification along with the foreground state.
            stopForeground(true);
        }
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        BleProfileManager.getInstance(mContext).unregisterListener(this);
        // Clears AutoConnect's pending retries and timeouts, so no scheduled pass outlives the
        // service.
        AutoConnect.get(mContext).onDestroy();

        if (mHandler != null) {
            // Drops any 2 s reconnect lambdas still queued on this service's handler.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mLocalBroadcastReceiver != null) {
            unregisterReceiver(mLocalBroadcastReceiver);
        }
    }

    private void initBroadcast() {
        mLocalBroadcastReceiver = new LocalBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mLocalBroadcastReceiver, intentFilter);
    }

    private void initNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //8.0适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name2), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(mChannel);
            Notification notification;
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING);
            notification = builder.build();
            // A foreground service must post a notification soon after it starts on O and later;
            // 2323 is only that notification's id.
            startForeground(2323, notification);
        }
    }

    private void initBluetooth() {
        BleProfileManager.getInstance(mContext).registerListener(this);
        AutoConnect.get(mContext).startAutoConnect();
    }

    @Override
    public void onScanDevice(BluetoothDevice connectingDevice) {

    }

    @Override
    public void onDeviceNoSupport(BluetoothDevice notSupportDevice) {

    }

    @Override
    public void onDataWrite(byte[] buffer) {
        // Removes an 8-byte header, so buffer must be at least 8 bytes long and sendData at least
        // 3 bytes for the reads below.
        byte[] sendData = new byte[buffer.length - 8];
        System.arraycopy(buffer, 8, sendData, 0, sendData.length);
        //指令
        byte cmdBt = sendData[0];
        //子指令
        byte subCmd = sendData[2];
        if (sendData.length >= 5) {
            // Reads a big-endian 16-bit length from bytes 3 and 4; for example, 0x01 and 0x02 give
            // 258.
            int dataLen = (sendData[3] << 8) & 0xff00 | sendData[4] & 0xff;
        }
    }

    @Override
    public void onConnectSuccess(BluetoothDevice connectDevice) {

    }

    @Override
    public void onServicesDiscovered(BluetoothDevice connectDevice) {


    }

    @Override
    public void onDeviceReady(BluetoothDevice connectedDevice) {
        LogUtil.i(getClass().getSimpleName(), "onDeviceReady = " + connectedDevice.getName() + " : " + connectedDevice.getAddress());

        // A ready device stops any scan, clears both timeouts and resets the retry counters.
        AutoConnect.get(mContext).cancelAutoConnect();

    }

    @Override
    public void onConnecting(BluetoothDevice connectingDevice) {
        LogUtil.i(getClass().getSimpleName(), "onConnecting = " + connectingDevice.getName() + " : " + connectingDevice.getAddress());
        // Switches from the connect timeout to the connecting timeout, so the clock starts again
        // at 15 s once the link is in progress.
        AutoConnect.get(mContext).cancelConnectTimeout();
        AutoConnect.get(mContext).startConnectingTimeout();
    }

    @Override
    public void onDisConnecting(BluetoothDevice disConnectingDevice) {

    }

    @Override
    public void onDisConnect(BluetoothDevice disConnectedDevice) {
        LogUtil.i(getClass().getSimpleName(), "onDisConnect = " + disConnectedDevice.getName() + " : " + disConnectedDevice.getAddress());
        AutoConnect.get(mContext).cancelConnectTimeout();
        // Both timeouts are cleared first so they cannot start a second pass alongside the 2 s
        // retry.
        AutoConnect.get(mContext).cancelConnectingTimeout();
        mHandler.postDelayed(() -> AutoConnect.get(mContext).startAutoConnect(), 2000);
    }

    @Override
    public void onConnectFail(BluetoothDevice connectFailDevice) {
        LogUtil.i(getClass().getSimpleName(), "onConnectFail = " + connectFailDevice.getName() + " : " + connectFailDevice.getAddress());
        AutoConnect.get(mContext).cancelConnectTimeout();
        AutoConnect.get(mContext).cancelConnectingTimeout();
        mHandler.postDelayed(() -> AutoConnect.get(mContext).startAutoConnect(), 2000);
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //蓝牙开启和关闭的广播
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                //蓝牙断开
                switch (state) {
                    // STATE_OFF has no break and falls into STATE_ON. A retry is scheduled in both
                    // cases, and with the adapter off that retry starts the 10 s wait for
                    // Bluetooth to come back on.
                    case BluetoothAdapter.STATE_OFF:
                        AutoConnect.get(mContext).cancelConnectTimeout();
                        AutoConnect.get(mContext).cancelConnectingTimeout();
                    case BluetoothAdapter.STATE_ON:
                        mHandler.postDelayed(() -> AutoConnect.get(mContext).startAutoConnect(), 2000);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Drops the link before the adapter goes fully off, and the later
                        // STATE_OFF event then schedules the reconnect.
                        BleProfileManager.getInstance(mContext).disconnectDevice();
                        break;
                    default:
                        break;
                }
            } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                BleProfileManager.getInstance(mContext).getConnectState();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            }
        }
    }
}
