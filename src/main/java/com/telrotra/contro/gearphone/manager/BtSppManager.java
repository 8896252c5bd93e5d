/*
 * Wraps one BluetoothSPP instance and spreads its connection and data callbacks over two listener
 * lists. startServer sets up the service once and installs the library callbacks, turning connect,
 * disconnect and failure into CONNECT_OK, CONNECT_CUT and CONNECT_FAIL. connect, disconnect and
 * the String sendData do nothing until the service is available, so startServer must come first.
 * openBT offers a dialog that leads to the system Bluetooth settings when Bluetooth is off.
 */
package com.telrotra.contro.gearphone.manager;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.ixreno.contro.blelibrary.tool.LogUtil;
import com.telrotra.contro.gearphone.R;
import com.telrotra.contro.gearphone.base.CommonDialog;
import com.telrotra.contro.gearphone.utils.AppTrace;

import java.util.ArrayList;
import java.util.List;

public class BtSppManager {
    List<SppConnectListener> mConnectListenerList = new ArrayList<>();
    List<SppDataReceiveListener> mDataReceivedListenerList = new ArrayList<>();
    BluetoothSPP mBtSpp;
    public static final int CONNECT_OK = 1;
    public static final int CONNECT_FAIL = 2;
    public static final int CONNECT_CUT = 3;



    /**
     * mBtSpp is always null here, so each new manager creates its own BluetoothSPP with the
     * application context and calls disconnect on it at once.
     */
    public BtSppManager(){
        if (mBtSpp==null){
            mBtSpp = new BluetoothSPP(AppTrace.getContext());
            mBtSpp.disconnect();
        }
    }

    public void startServer(){
        // The service is set up only once, but the two library callbacks below are replaced on
        // every call.
        if (!mBtSpp.isServiceAvailable()) {
            mBtSpp.setDeviceTarget(true);
            mBtSpp.setupService();
            mBtSpp.startService(true);
        }
        mBtSpp.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                // Raw bytes and the library's string form go to every data listener.
                for (SppDataReceiveListener dataReceiveListener : mDataReceivedListenerList) {
                    dataReceiveListener.onDateReceive(data,message);
                }
            }
        });

        mBtSpp.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                for (SppConnectListener connectListener : mConnectListenerList) {
                    // Only a successful connect carries a name and address; disconnect and failure
                    // pass null for both.
                    connectListener.onConnect(CONNECT_OK,name,address);
                }
            }

            public void onDeviceDisconnected() {
                for (SppConnectListener connectListener : mConnectListenerList) {
                    connectListener.onConnect(CONNECT_CUT,null,null);
                }
            }

            public void onDeviceConnectionFailed() {
                for (SppConnectListener connectListener : mConnectListenerList) {
                    connectListener.onConnect(CONNECT_FAIL,null,null);
                }
            }
        });
    }

    public void addConnectListener(SppConnectListener sppConnectListener){
        mConnectListenerList.add(sppConnectListener);
    }

    public void removeConnectListener(SppConnectListener sppConnectListener){
        mConnectListenerList.remove(sppConnectListener);
    }

    public void addDataReceiveListener(SppDataReceiveListener sppDataReceiveListener){
        mDataReceivedListenerList.add(sppDataReceiveListener);
    }

    public void removeDataReceiveListener(SppDataReceiveListener sppDataReceiveListener){
        mDataReceivedListenerList.remove(sppDataReceiveListener);
    }



    public interface SppConnectListener{
        void onConnect(int isConnect,String name,String address);
    }

    public interface SppDataReceiveListener{
        void onDateReceive(byte[]data, String message);
    }

    /**
     * Holder class: the shared instance is built by the JVM on the first getInstance call.
     */
    private static class UserManagerInstance {
        private static final BtSppManager mInstance = new BtSppManager();
    }

    public static BtSppManager getInstance() {
        return UserManagerInstance.mInstance;
    }

    public BluetoothSPP getSPP(){
        return mBtSpp;
    }
    //蓝牙连接状态
    public boolean isConnect(){
        return mBtSpp.isConnect();
    }
    //连接蓝牙
    public void connect(String address){
        // With no service available this returns silently and no listener is called.
        if (mBtSpp.isServiceAvailable()) {
            try {
                mBtSpp.connect(address);
            }catch (Exception e){
                // A thrown connect error reaches listeners as CONNECT_FAIL, the same code as a
                // library-reported failure.
                LogUtil.e(e+"this is connect");
                for (SppConnectListener connectListener : mConnectListenerList) {
                    connectListener.onConnect(CONNECT_FAIL,null,null);
                }
            }
        }
    }
    //断开蓝牙连接
    public void disconnect(){
        if (mBtSpp.isServiceAvailable()) {
            mBtSpp.disconnect();
        }
    }
    //发送byte数据
    public void sendData(byte[]data,boolean isCRLF){
        // Sends without the service check that the String variant makes.
        mBtSpp.send(data,isCRLF);
    }
    //字符串数据
    public void sendData(String data,boolean isCRLF){
        if (mBtSpp.isServiceAvailable()) {
            LogUtil.d("send data========"+data);
            mBtSpp.send(data,isCRLF);
        }
    }
    public void openBT(final Context context) {
        // The dialog appears only when Bluetooth is disabled; if it is already on, nothing
        // happens.
        if (!mBtSpp.isBluetoothEnabled()) {
            CommonDialog dialog = null;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // finalDialog is captured by both button handlers so either button can dismiss it.
            final CommonDialog finalDialog = new CommonDialog(context);
            dialog = finalDialog;
            dialog.setViewTitle(context.getString(R.string.bt_dialog_title))
                    .setViewContent(AppTrace.getContext().getString(R.string.bt_dialog_message))
                    .setPositiveButton(AppTrace.getContext().getString(R.string.bt_dialog_open), new CommonDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            // Open Bluetooth settings
                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the given
                            // context is not an Activity.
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
                    .createDone()
                    .show();
        }

    }
}
