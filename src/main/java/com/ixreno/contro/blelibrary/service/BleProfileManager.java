/*
 * Runs a single BLE central on top of the Nordic BleManager. It scans for devices, connects with
 * retries, checks for one service that has a TX and an RX characteristic, and passes link events
 * to every registered BleManagerListener. Outgoing frames are handed to a SendCommand. The
 * main-looper mProfileHandler turns message 1 into an MTU-split write on RX, message 2 into
 * onDataWrite callbacks, and message 5 into an 8-second SendDataRunnable timer. A finished write,
 * or a notification that ReceiveCommand accepts, removes that timer and calls reCancel(true),
 * while disconnects and failed connects cancel the send and receive objects and drop the timer.
 */
package com.ixreno.contro.blelibrary.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ixreno.contro.blelibrary.callback.BleManagerCallback;
import com.ixreno.contro.blelibrary.callback.BleManagerListener;
import com.ixreno.contro.blelibrary.callback.BleReceiveDataCallback;
import com.ixreno.contro.blelibrary.callback.BleScanCallback;
import com.ixreno.contro.blelibrary.callback.BleWriteDataCallback;
import com.ixreno.contro.blelibrary.common.BleConstants;
import com.ixreno.contro.blelibrary.common.ReceiveCommand;
import com.ixreno.contro.blelibrary.common.SendCommand;
import com.ixreno.contro.blelibrary.common.SendDataRunnable;
import com.ixreno.contro.blelibrary.tool.HexUtil;
import com.ixreno.contro.blelibrary.tool.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.BeforeCallback;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.MtuCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.data.DefaultMtuSplitter;
import no.nordicsemi.android.ble.observer.ConnectionObserver;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BleProfileManager extends BleManager implements BleManagerCallback, IBleProfileManger {
    private static final String TAG = BleProfileManager.class.getSimpleName();
    private Context mContext;

    private Handler mHandler;

    /**
     * Built only by getInstance; volatile so the double-checked lock there never hands out a
     * partly constructed object.
     */
    private static volatile BleProfileManager mInstance;
    /**
     * Set by the service check on each connection; when false, the library is also told to clear
     * its GATT cache on disconnect.
     */
    private boolean mSupported;//bluetooth module is supported
    /**
     * Looked up during service discovery and nulled on disconnect; RX is the one written to, TX
     * delivers notifications, and a null RX is how the send paths tell the link is not usable.
     */
    private BluetoothGattCharacteristic mTXCharacteristic, mRXCharacteristic;
    /**
     * Copy-on-write so a listener can register or unregister while one of the notify loops below
     * iterates over the list.
     */
    private List<BleManagerListener> mCallBackList = new CopyOnWriteArrayList<>();
    private BleSend mBleSend;
    private SendDataRunnable mSendDataRunnable;
    private SendCommand mSendCommand;
    private int mDeviceType;

    private ReceiveCommand mReceiveCommand;
    private BleScanCallback mBleProfileScanCallback;
    /**
     * Guards startScanDevice against starting a second scan; only stopScanDevice clears it.
     */
    private boolean mIsScanning;

    /**
     * Write completion handler, also attached to the RX read queued in initialize; once data is
     * sent it removes the pending 8-second SendDataRunnable and calls reCancel(true) on the send
     * queue, so the timeout does not fire for data that went out.
     */
    private final BleWriteDataCallback mWriteCallback = new BleWriteDataCallback() {
        @Override
        public void onInvalidDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {

        }

        @Override
        public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
            super.onDataSent(device, data);
            LogUtil.e(TAG, "onDataSent = " + HexUtil.encodeHexStr(data.getValue()));
            if (mSendDataRunnable != null) {
                mProfileHandler.removeCallbacks(mSendDataRunnable);
            }
            if (mSendCommand != null) {
                mSendCommand.reCancel(true);
            } else {
                Log.d(TAG, "mSend is null");
            }
        }
    };

    /**
     * Receives TX notifications; the bytes go to ReceiveCommand.addDataBuffer, and only when that
     * returns true are the timer removed and reCancel(true) called, so a chunk for which it
     * returns false leaves the timeout running.
     */
    private final BleReceiveDataCallback mReceiveCallback = new BleReceiveDataCallback() {
        @Override
        public void onInvalidDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            LogUtil.d(TAG, "onInvalidDataReceived = " + data.toString());
        }

        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            super.onDataReceived(device, data);
            LogUtil.i(TAG, "onDataReceived = " + HexUtil.encodeHexStr(data.getValue()));
            if (mReceiveCommand.addDataBuffer(data.getValue())) {
                if (mSendDataRunnable != null) {
                    mProfileHandler.removeCallbacks(mSendDataRunnable);
                }
                if (mSendCommand != null) {
                    mSendCommand.reCancel(true);
                } else {
                    Log.d(TAG, "mSend is null");
                }
            }
        }
    };

    private MtuCallback mtuCallback = new MtuCallback() {
        @Override
        public void onMtuChanged(@NonNull BluetoothDevice device, int mtu) {
            LogUtil.i(TAG, "onMtuChanged = " + device.getName() + " ; mtu = " + mtu);
        }
    };

    /**
     * @Desc  扫描回调
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        // Reports the device once for each service UUID listed in its advertisement record, so a
        // result with no record, or a record with no service UUIDs, is not reported at all.
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            super.onScanResult(callbackType, result);
            // If no service UUID filter was used, services may be here.
            final ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                final List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                if (uuids != null) {

                    for (final ParcelUuid parcelUuid : uuids) {
                        if (mBleProfileScanCallback != null) {
                            mBleProfileScanCallback.onScanDevice(result.getDevice());
                        }
                    }
                }
            }
        }

        // With the 300 ms report delay set in startScanDevice, results arrive here in batches;
        // every device in a batch is reported without looking at its record, so the same device
        // can be reported again in later batches.
        @Override
        public void onBatchScanResults(@NonNull List<ScanResult> results) {
            super.onBatchScanResults(results);
            for (ScanResult scanResult : results) {
                final ScanRecord scanRecord = scanResult.getScanRecord();
                if (mBleProfileScanCallback != null) {
                    mBleProfileScanCallback.onScanDevice(scanResult.getDevice());
                }
            }
        }

        // Any failure code is reported as onScanNoSupport, and mIsScanning stays true until
        // stopScanDevice is called.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (mBleProfileScanCallback != null) {
                mBleProfileScanCallback.onScanNoSupport();
            }
        }
    };


    // 1: send data, 2: data write timeout, 5: start the send timeout timer
    private Handler mProfileHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // msg.obj must be a byte[] for codes 1 and 2; any other object makes the cast
                // throw on the main thread.
                case 1:
                    byte[] bytes = (byte[]) msg.obj;
                    sendData(bytes);
                    break;
                case 2:
                    bytes = (byte[]) msg.obj;
                    if (mCallBackList.size() > 0) {
                        for (BleManagerListener mListener : mCallBackList) {
                            mListener.onDataWrite(bytes);
                        }
                    }
                    break;
                case 5:
                    // The runnable fires 8 seconds later unless onDataSent, an accepted
                    // notification, a failed connect or a disconnect removes it first.
                    if (mSendDataRunnable != null) {
                        mProfileHandler.postDelayed(mSendDataRunnable, 8 * 1000);
                    }
                    break;
            }
        }
    };

    /**
     * @Desc 获取实例
     */
    public static BleProfileManager getInstance(Context mContext) {
        // Only the first call constructs the instance, so the Context passed then is the one kept
        // and Contexts passed later are ignored.
        if (mInstance == null) {
            synchronized (BleProfileManager.class) {
                if (mInstance == null) {
                    mInstance = new BleProfileManager(mContext);
                }
            }
        }
        return mInstance;
    }

    /**
     * @Desc 构造函数
     */
    private BleProfileManager(@NonNull Context context) {
        super(context);
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        // The observer is attached once, here, so connection events reach listeners for the whole
        // life of the singleton.
        setConnectionObserver(new BleConnectionObserver());
    }

    @Override
    public void init() {
        // SendCommand and ReceiveCommand are built and started before SendDataRunnable, which
        // takes both of them plus mProfileHandler; every piece shares that handler, whose message
        // codes drive sending and the timeout.
        mBleSend = new BleSend();
        mSendCommand = new SendCommand(mProfileHandler);
        mSendCommand.start();
        mReceiveCommand = new ReceiveCommand(mProfileHandler);
        mReceiveCommand.start();
        mSendDataRunnable = new SendDataRunnable(mSendCommand, mReceiveCommand, mProfileHandler);
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        // A new callback object is made on each call; its service check and initialize fill and
        // use the shared characteristic fields.
        return new BleGattCallback();
    }

    @Override
    public void log(int priority, @NonNull String message) {
        super.log(priority, message);
        LogUtil.d(TAG, message);
    }

    /**
     * @Desc 注册回调
     */
    @Override
    public void registerListener(BleManagerListener listener) {
        // The contains check stops the same listener being added twice, so it receives each event
        // once.
        if (!mCallBackList.contains(listener)) {
            mCallBackList.add(listener);
        }
    }

    /**
     * @Desc 取消注册回调
     */
    @Override
    public void unregisterListener(BleManagerListener listener) {
        mCallBackList.remove(listener);
    }

    @Override
    public BleSend getSendCommand() {
        // Created lazily when init has not run; BleSend sends through getInstance, so any BleSend
        // reaches the same manager.
        if (mBleSend == null) {
            mBleSend = new BleSend();
        }
        return mBleSend;
    }

    /**
     * @Desc 连接状态
     */
    @Override
    public int getConnectState() {
        return getConnectionState();
    }

    /**
     * @Desc  设置光效设备类型
     */
    @Override
    public void setDeviceType(int type) {
        mDeviceType = type;
    }

    /**
     * @Desc 获取光效设备类型..
     */
    @Override
    public int getDeviceType() {
        return mDeviceType;
    }

    @Override
    public BluetoothDevice getConnectDevice() {
        return getBluetoothDevice();
    }

    /**
     * @Desc 清楚发送的数据
     */
    @Override
    public void clearSendData() {
        if (mSendCommand != null) {
            mSendCommand.cancel();
        }
        if (mReceiveCommand != null) {
            mReceiveCommand.cancel();
        }
    }

    /**
     * @Desc  Mtu Size
     */
    @Override
    public int getMtuSize() {
        return getMtu();
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // When the service check failed, the library clears its GATT cache on disconnect so the
        // next connection discovers services afresh.
        return !mSupported;
    }

    @Override
    public void startScanDevice(BleScanCallback mScanBack) {
        // A scan that is already running keeps its callback; the caller is told with onAlreadyScan.
        if (mIsScanning) {
            LogUtil.d(TAG, "The bluetooth is already scan");
            // mScanBack is used on this early-return path, so passing null while a scan is running
            // throws.
            mScanBack.onAlreadyScan();
            return;
        }
        mBleProfileScanCallback = mScanBack;
        mIsScanning = true;
        // Non-legacy, low-latency scanning with a 300 ms report delay, so results come through
        // onBatchScanResults rather than one at a time.
        final ScanSettings settings = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(300)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        List<ScanFilter> filters = new ArrayList<>();
        // A filter built with no criteria matches every advertiser, so all nearby devices are
        // reported.
        ScanFilter scanFilter = new ScanFilter.Builder().build();
        filters.add(scanFilter);
        scanner.startScan(filters, settings, mScanCallback);
    }

    @Override
    public void stopScanDevice() {
        // The flag is cleared before stopping, so a later startScanDevice starts a new scan and
        // takes its new callback.
        mIsScanning = false;
        final BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(mScanCallback);
    }

    /**
     * @Desc 连接 (注意权限的请求)
     */
    @Override
    public void connectDevice(BluetoothDevice bluetoothDevice) {
        // Up to 3 retries spaced 3000 ms apart, a 15 s timeout and a direct connection; these
        // callbacks only log, while listeners learn the outcome through BleConnectionObserver.
        connect(bluetoothDevice).retry(3, 3000)
                .timeout(15 * 1000).useAutoConnect(false)
                .before(new BeforeCallback() {
                    @Override
                    public void onRequestStarted(@NonNull BluetoothDevice device) {
                        LogUtil.d(TAG, "connect before = " + device.getName());
                    }
                }).done(new SuccessCallback() {
            @Override
            public void onRequestCompleted(@NonNull BluetoothDevice device) {
                LogUtil.d(TAG, "connect done = " + device.getName());
            }
        }).fail(new FailCallback() {
            @Override
            public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                LogUtil.d(TAG, "connect fail = " + device.getName());
            }
        }).enqueue();
    }


    public void connectDevice(String mac) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address, such as one written in lowercase.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
        if (bluetoothDevice != null) {
            connectDevice(bluetoothDevice);
        }
    }

    /**
     * @Desc 断开连接
     */
    @Override
    public void disconnectDevice() {
        // Disconnect request with a 15 s timeout; listeners hear of it through the observer's
        // disconnecting and disconnected events.
        disconnect().timeout(15 * 1000).before(new BeforeCallback() {
            @Override
            public void onRequestStarted(@NonNull BluetoothDevice device) {
                LogUtil.d(TAG, "disconnect before = " + device.getName());
            }
        }).done(new SuccessCallback() {
            @Override
            public void onRequestCompleted(@NonNull BluetoothDevice device) {
                LogUtil.d(TAG, "disconnect before = " + device.getName());
            }
        }).fail(new FailCallback() {
            @Override
            public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                LogUtil.d(TAG, "disconnect before = " + device.getName());
            }
        }).enqueue();
    }

    /**
     * @Desc 向蓝牙端发送数据
     */
    @Override
    public void sendDataToDevice(byte[] buffer) {
        if (mRXCharacteristic == null) {
            LogUtil.d(TAG, "the bluetooth is not connected");
        }
        if (mSendCommand == null) {
            // When init() has not run, the queue is built here, posting to mProfileHandler as
            // init() does.
            mSendCommand = new SendCommand(mProfileHandler);
            mSendCommand.start();
        }
        // The frame is handed to SendCommand; in this class the write itself happens in sendData,
        // which is reached when mProfileHandler handles message 1.
        mSendCommand.addCommand(buffer);
    }

    /**
     * Writes straight to RX, bypassing SendCommand and the 8-second timer; DefaultMtuSplitter cuts
     * the data to the current MTU and completion goes to mWriteCallback.
     */
    public void sendDataToDeviceData(byte[] buffer) {
        if (mRXCharacteristic == null) {
            LogUtil.d(TAG, "the bluetooth is not connected");
            return;
        }
        writeCharacteristic(mRXCharacteristic, buffer)
                .with(mWriteCallback)
                .split(new DefaultMtuSplitter())
                .enqueue();
    }

    /**
     * Runs on the main looper from handler message 1; it returns without writing when no RX
     * characteristic was found on this connection.
     */
    private void sendData(byte[] bytes) {
        if (mRXCharacteristic == null) {
            LogUtil.d(TAG, "the bluetooth is not connected");
            return;
        }
        writeCharacteristic(mRXCharacteristic, bytes).split(new DefaultMtuSplitter())
                .with(mWriteCallback)
                .split().enqueue();
        Log.e(TAG, "send data = " + Arrays.toString(bytes));
    }

    private class BleGattCallback extends BleManagerGattCallback {

        /**
         * The notification callback is set before notifications are enabled, so TX data arriving
         * right after enabling already reaches mReceiveCallback; the RX read is queued after both.
         */
        @Override
        protected void initialize() {
            super.initialize();
            setNotificationCallback(mTXCharacteristic).with(mReceiveCallback);
            enableNotifications(mTXCharacteristic).enqueue();
            readCharacteristic(mRXCharacteristic).with(mWriteCallback).enqueue();
        }

        /**
         * The link counts as usable only if TX and RX exist and RX has the PROPERTY_WRITE bit
         * (0x08): properties 0x0C give 0x0C & 0x08 = 8 and pass, while 0x04 alone gives 0 and
         * fails.
         */
        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(BleConstants.RX_SERVICE_UUID);
            boolean writeRequest = false;
            if (service != null) {
                mTXCharacteristic = service.getCharacteristic(BleConstants.TX_CHAR_UUID);
                mRXCharacteristic = service.getCharacteristic(BleConstants.RX_CHAR_UUID);
            }
            if (mRXCharacteristic != null) {
                final int rxProperties = mRXCharacteristic.getProperties();
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                // Writes to RX then go out as write-without-response.
                mRXCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            mSupported = mTXCharacteristic != null && mRXCharacteristic != null && writeRequest;
            return mSupported;
        }

        @Override
        protected void onDeviceDisconnected() {
            // Nulling both makes the send paths treat the link as down, and a later device that
            // lacks the service cannot pass the check using characteristics left over from an
            // earlier connection.
            mRXCharacteristic = null;
            mTXCharacteristic = null;
        }
    }

    /**
     * Forwards each link event to all listeners; a failed connect is reported with onDisConnect,
     * the same as a completed disconnect.
     */
    private class BleConnectionObserver implements ConnectionObserver {

        @Override
        public void onDeviceConnecting(@NonNull BluetoothDevice device) {
            if (mCallBackList.size() > 0) {
                for (BleManagerListener mListener : mCallBackList) {
                    mListener.onConnecting(device);
                }
            }
        }

        @Override
        public void onDeviceConnected(@NonNull BluetoothDevice device) {
            if (mCallBackList.size() > 0) {
                for (BleManagerListener mListener : mCallBackList) {
                    mListener.onConnectSuccess(device);
                }
            }
        }

        @Override
        public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
            if (mCallBackList.size() > 0) {
                for (BleManagerListener mListener : mCallBackList) {
                    mListener.onDisConnect(device);
                }
            }
            // Queued or partly received data and the pending timer are dropped, so nothing is sent
            // or timed out against a link that never came up.
            if (mSendCommand != null) {
                mSendCommand.cancel();
            }
            if (mReceiveCommand != null) {
                mReceiveCommand.cancel();
            }
            if (mSendDataRunnable != null) {
                mProfileHandler.removeCallbacks(mSendDataRunnable);
            }
        }

        @Override
        public void onDeviceReady(@NonNull BluetoothDevice device) {
            if (mCallBackList.size() > 0) {
                for (BleManagerListener mListener : mCallBackList) {
                    mListener.onDeviceReady(device);
                }
            }
        }

        @Override
        public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
            if (mCallBackList.size() > 0) {
                for (BleManagerListener mListener : mCallBackList) {
                    mListener.onDisConnecting(device);
                }
            }
            // Cleanup already runs at the disconnecting stage and again at disconnected; each step
            // is null-checked for the case where init never ran.
            if (mSendCommand != null) {
                mSendCommand.cancel();
            }
            if (mReceiveCommand != null) {
                mReceiveCommand.cancel();
            }
            if (mSendDataRunnable != null) {
                mProfileHandler.removeCallbacks(mSendDataRunnable);
            }
        }

        @Override
        public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
            if (mCallBackList.size() > 0) {
                for (BleManagerListener mListener : mCallBackList) {
                    mListener.onDisConnect(device);
                }
            }
            if (mSendCommand != null) {
                mSendCommand.cancel();
            }
            if (mReceiveCommand != null) {
                mReceiveCommand.cancel();
            }
            if (mSendDataRunnable != null) {
                mProfileHandler.removeCallbacks(mSendDataRunnable);
            }
        }
    }

}
