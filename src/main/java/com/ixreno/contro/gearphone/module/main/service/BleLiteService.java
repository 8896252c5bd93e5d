/*
 * Background service that keeps the SPP link in BtSppManager in step with the phone's Bluetooth
 * ACL connections. onCreate registers with RxBus, puts the service in the foreground on API 26 and
 * later, creates a BluetoothClient and registers one receiver for ACL and adapter broadcasts. When
 * a device connects, the receiver starts the SPP server and, one second later, connects to that
 * device's address. When a device disconnects, it records the name and address and disconnects
 * SPP. onDestroy reverses the foreground state, clears pending handler work, stops scanning and
 * undoes both registrations.
 */
package com.ixreno.contro.gearphone.module.main.service;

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
import android.os.Handler;
import android.os.IBinder;

import com.ixreno.contro.blelibrary.BluetoothClient;
import com.ixreno.contro.blelibrary.beacon.Beacon;
import com.ixreno.contro.blelibrary.search.SearchRequest;
import com.ixreno.contro.blelibrary.search.SearchResult;
import com.ixreno.contro.blelibrary.search.response.SearchResponse;
import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.manager.BtSppManager;
import com.hwangjr.rxbus.RxBus;

import io.reactivex.disposables.CompositeDisposable;

public class BleLiteService extends Service {

    private static final String TAG = BleLiteService.class.getSimpleName();
    private static final String CHANNEL_ID_STRING = "LookFitService_Channel";
    private CompositeDisposable compositeDisposable;
    /**
     * onDestroy clears this handler, but the receiver's delayed connect is posted on a separate
     * Handler, so clearing this one does not cancel it.
     */
    private Handler mHandler = new Handler();
    private Context mContext;
    private AlertDialog mFindPhoneDialog;

    @Override
    public void onCreate() {
        // initBluetooth must run here, because onDestroy and onTaskRemoved use mClient without a
        // null check and onDestroy unregisters the receiver it registers.
        super.onCreate();
        mContext = this;
        RxBus.get().register(this);
        initNotification();
        initBluetooth();
        compositeDisposable = new CompositeDisposable();
        LogUtil.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(TAG, "onStartCommand");
        // If the process is killed, the system recreates the service and may pass a null intent
        // here; that is fine because the intent is never read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind");
        // Returning null means clients cannot bind, so the service only runs as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        }
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mClient.stopSearch();
        // This single call removes the receiver for all three filters it was registered with.
        unregisterReceiver(stateChangeReceiver);
        RxBus.get().unregister(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops scanning when the app's task is swiped away, while the service itself keeps
        // running.
        mClient.stopSearch();
    }

    BluetoothClient mClient;

    //初始化
    private void initBluetooth() {
        mClient = new BluetoothClient(mContext);
        registerBoradcastReceiver();
    }

    //搜索
    private void searchDevice() {
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 10).searchBluetoothClassicDevice(3000)
                .searchBluetoothLeDevice(2000).build();

        // Found devices are only logged and parsed into a Beacon, and the stop and cancel
        // callbacks do nothing.
        mClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
                LogUtil.d("this is scan start");
            }

            @Override
            public void onDeviceFounded(SearchResult device) {
                LogUtil.d("this is scan onDeviceFounded");
                Beacon beacon = new Beacon(device.scanRecord);
            }

            @Override
            public void onSearchStopped() {

            }

            @Override
            public void onSearchCanceled() {

            }
        });
    }

    private void initNotification() {
        NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Below API 26 no channel is created and the service never enters the foreground.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            String managerName = getString(R.string.app_name);

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, managerName,
                    NotificationManager.IMPORTANCE_LOW);
            mManager.createNotificationChannel(mChannel);
            /** 在8.0以上，要开启前台服务，需要在通知管理类中新建一个通知渠道 **/
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING);
            Notification notification = builder.setSmallIcon(R.mipmap.ic_launcher).build();
            // The notification ID passed to startForeground must be non-zero.
            startForeground(2323, notification);
        }
    }

    /**
     * These are set only on disconnect, so they hold the last device that dropped.
     */
    private String offName, offMac;

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {// 设备连接成功
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();
                // The server starts at once and the connect to the same device follows 1000 ms
                // later. device is final so the Runnable can read it.
                BtSppManager.getInstance().startServer();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BtSppManager.getInstance().connect(device.getAddress());
                    }
                }, 1000);

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {//断开连接
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                offName = device.getName();
                offMac = device.getAddress();
                LogUtil.d(TAG, "连接断开---" + offName);
                BtSppManager.getInstance().disconnect();
            } else {
                // ACTION_STATE_CHANGED and the two adapter-state strings from the third filter
                // land here and are only logged.
                LogUtil.d(action + "+++++");
            }
        }
    };

    /**
     * 动态注册广播监听器
     */
    private void registerBoradcastReceiver() {
        // The same receiver is registered three times, so onReceive sees the union of all their
        // actions.
        IntentFilter stateChangeFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);

        IntentFilter disConnectedFilter = new IntentFilter();
        disConnectedFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        disConnectedFilter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
        disConnectedFilter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");
        // 注册广播
        registerReceiver(stateChangeReceiver, stateChangeFilter);
        registerReceiver(stateChangeReceiver, connectedFilter);
        // holds actions that are not system broadcasts, so API 34 wants the export flag
        registerReceiver(stateChangeReceiver, disConnectedFilter, Context.RECEIVER_NOT_EXPORTED);
    }

}
