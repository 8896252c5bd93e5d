/*
 * Wraps one Bluetooth SPP library instance and one A2DP profile proxy. startServer sets up the SPP
 * service as a device target and installs library listeners that pass received data, and connects,
 * disconnects and failures coded as CONNECT_OK, CONNECT_CUT and CONNECT_FAIL, to the registered
 * listener lists. connect, disconnect and the String sendData do nothing until the service is
 * available. The A2DP proxy arrives asynchronously through MyProfileServiceListener, and
 * isA2dpConnected and connectA2Dp use it only once it has been stored.
 */
package com.ixreno.contro.gearphone.manager;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.ixreno.contro.blelibrary.tool.AppTrace;
import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.base.CommonDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BtSppManager {
    /**
     * Passed as the status argument of SppConnectListener.onConnect, and only the OK case carries
     * a name and address.
     */
    public static final int CONNECT_OK = 0x01;
    public static final int CONNECT_FAIL = 0x02;
    public static final int CONNECT_CUT = 0x03;
    private MyProfileServiceListener mMyProfileServiceListener;
    /**
     * Null until MyProfileServiceListener receives the A2DP proxy, and set back to null when that
     * service disconnects.
     */
    private BluetoothA2dp mBluetoothProfileA2DP;

    /**
     * The library callbacks iterate these lists directly, so a listener must not change them from
     * inside its own callback.
     */
    List<SppConnectListener> mConnectListenerList = new ArrayList<>();
    List<SppDataReceiveListener> mDataReceivedListenerList = new ArrayList<>();
    BluetoothSPP mBtSpp = null;

    /**
     * Each construction makes its own SPP object from the application context and calls disconnect
     * on it at once. getInstance always returns the holder's shared instance.
     */
    public BtSppManager() {
        if (null == mBtSpp) {
            mBtSpp = new BluetoothSPP(AppTrace.getContext());
            mBtSpp.disconnect();
        }
    }


    /**
     * The service is set up and started only when it is not yet available, so repeat calls do not
     * restart it. The two library listeners are replaced on every call, not added.
     */
    public void startServer() {
        if (!mBtSpp.isServiceAvailable()) {
            mBtSpp.setDeviceTarget(true);
            mBtSpp.setupService();
            mBtSpp.startService(true);
        }

        mBtSpp.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data, String message) {
                for (SppDataReceiveListener mL : mDataReceivedListenerList) {
                    mL.onDateReceive(data, message);
                }
            }
        });
        mBtSpp.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceConnected(String name, String address) {
                for (SppConnectListener listener : mConnectListenerList) {
                    // A successful connect reports CONNECT_OK with the remote name and address.
                    listener.onConnect(CONNECT_OK, name, address);
                }
            }

            @Override
            public void onDeviceDisconnected() {
                // Disconnects and failures carry null name and address, so listeners must not rely
                // on them.
                for (SppConnectListener listener : mConnectListenerList) {
                    listener.onConnect(CONNECT_CUT, null, null);
                }
            }

            public void onDeviceConnectionFailed() {
                for (SppConnectListener listener : mConnectListenerList) {
                    listener.onConnect(CONNECT_FAIL, null, null);
                }
            }
        });
    }

    /**
     * No duplicate check, and removal drops only the first match.
     */
    public void addConnectListener(SppConnectListener ml) {
        mConnectListenerList.add(ml);
    }

    public void removeConnectListener(SppConnectListener ml) {
        mConnectListenerList.remove(ml);
    }

    public void addDataReceiveListener(SppDataReceiveListener ml) {
        mDataReceivedListenerList.add(ml);
    }

    public void removeDataReceiveListener(SppDataReceiveListener ml) {
        mDataReceivedListenerList.remove(ml);
    }

    public interface SppConnectListener {
        void onConnect(int status, final String name, final String address);
    }

    public interface SppDataReceiveListener {
        void onDateReceive(byte[] data, String message);
    }

    public static BtSppManager getInstance() {
        return BtSppManager.UserManagerInstance.mInstance;
    }

    public BluetoothSPP getSPP() {
        return mBtSpp;
    }

    /**
     * Reports the library's connection state directly, without the service check the other calls
     * use.
     */
    public boolean isConnect() {
       return   mBtSpp.isConnect();
    }
    /**
     * Does nothing until startServer has made the service available. Exceptions from the library
     * are logged and reported as CONNECT_FAIL.
     */
    public void connect(String address) {
        if (mBtSpp.isServiceAvailable()) {
            try {
                // Exceptions from the library are caught, so the caller learns of failure only
                // through CONNECT_FAIL.
                mBtSpp.connect(address);
            }catch (Exception e){
                LogUtil.e(e+"this is connect");
                for (SppConnectListener listener : mConnectListenerList) {
                    listener.onConnect(CONNECT_FAIL, null, null);
                }
            }

        }
    }

    public void disconnect() {
        // Does nothing if startServer has not made the service available.
        if (mBtSpp.isServiceAvailable()) {
            mBtSpp.disconnect();
        }
    }

    public void sendData(byte[] data, boolean crlf) {
        // Unlike the String overload, this sends without checking service availability and without
        // logging.
        mBtSpp.send(data, crlf);
    }

    public void sendData(String data, boolean crlf) {
        if (mBtSpp.isServiceAvailable()) {
            LogUtil.d("send data========"+data);
            mBtSpp.send(data, crlf);
        }
    }

    /**
     * 持有 BtSppManager 唯一实例
     */
    private static class UserManagerInstance {
        final private static BtSppManager mInstance = new BtSppManager();
    }


    /**
     * Acts only when Bluetooth is off and shows a dialog whose positive button opens the system
     * Bluetooth settings.
     */
    public void openBT(final Context context) {
        if (!mBtSpp.isBluetoothEnabled()) {
            CommonDialog dialog = null;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            final CommonDialog finalDialog = new CommonDialog(context);
            dialog = finalDialog;
            finalDialog.setViewTitle(context.getString(R.string.bt_dialog_title))
                    .setViewContent(AppTrace.getContext().getString(R.string.bt_dialog_message))
                    .setPositiveButton(AppTrace.getContext().getString(R.string.bt_dialog_open), new CommonDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            // NEW_TASK lets the settings screen open even when the given context
                            // is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            finalDialog.dismiss();
                        }
                    })
                    .setNegativeButton(AppTrace.getContext().getString(R.string.bt_dialog_cancel), new CommonDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            finalDialog.dismiss();
                        }
                    })
                    .createDone().show();


        }
    }

    /**
     * The first call only asks for the proxy and returns false. Once onServiceConnected has stored
     * it, later calls return true only for STATE_CONNECTED. An empty address returns false, and an
     * invalid one makes getRemoteDevice throw IllegalArgumentException.
     */
    public boolean isA2dpConnected(String bdAddr) {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mMyProfileServiceListener = new MyProfileServiceListener();
        if (null == mBluetoothProfileA2DP) {
            // getProfileProxy answers later through the listener, so the proxy field is still null
            // when this returns.
            mBluetoothAdapter.getProfileProxy(AppTrace.getContext(), mMyProfileServiceListener, BluetoothProfile.A2DP);

            return false;
        } else {
            if (TextUtils.isEmpty(bdAddr)) {
                return false;
            }
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bdAddr);
            int ret = mBluetoothProfileA2DP.getConnectionState(device);
            return ret == BluetoothProfile.STATE_CONNECTED;
        }
    }

    /**
     * Asks for the A2DP proxy on every call but connects only if one was already stored. On a
     * first call, or while the proxy is still pending, nothing connects.
     */
    public void connectA2Dp(String address) {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice mConnectDevice = mBluetoothAdapter.getRemoteDevice(address);
        mMyProfileServiceListener = new MyProfileServiceListener();
        mBluetoothAdapter.getProfileProxy(AppTrace.getContext(), mMyProfileServiceListener, BluetoothProfile.A2DP);
        if (mBluetoothProfileA2DP != null) {
            try {
                // connect(BluetoothDevice) is looked up by reflection. Failures are only printed,
                // so the caller gets no signal.
                Method method = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                method.invoke(mBluetoothProfileA2DP, mConnectDevice);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stores the first A2DP proxy on connect, closes later duplicates, and clears it on disconnect.
     * Other profiles are ignored.
     */
    public class MyProfileServiceListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                // A second proxy arriving while one is stored, as after a repeat connectA2Dp
                // request, is closed so only the first is kept.
                if (mBluetoothProfileA2DP != null && mBluetoothProfileA2DP != proxy) {
                    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
                    return;
                }
                mBluetoothProfileA2DP = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                // Clearing the proxy makes the next isA2dpConnected call ask for a new one and
                // return false.
                mBluetoothProfileA2DP = null;
            }
        }
    }

}
