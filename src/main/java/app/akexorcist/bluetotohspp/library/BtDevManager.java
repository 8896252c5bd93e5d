/*
 * Wraps one BluetoothSPP and fans its events out to any number of app listeners. startServer must
 * run before the other calls are useful. It sets up and starts the SPP service when that is not
 * yet available, then installs one data callback and one connection callback, and each of these
 * loops over its listener list. connect, disconnect and the String sendData do nothing while the
 * service is unavailable. getInstance returns a shared manager held by a lazily loaded holder
 * class.
 */
package app.akexorcist.bluetotohspp.library;

import android.util.Log;

import app.akexorcist.bluetotohspp.library.utils.AppTrace;

import java.util.ArrayList;
import java.util.List;

public class BtDevManager {
    /**
     * Status codes passed as the first argument of SppConnectListener.onConnect. Only CONNECT_OK
     * comes with a device name and address; the other two pass null for both.
     */
    public static final int CONNECT_OK = 1;
    public static final int CONNECT_FAIL = 2;
    public static final int CONNECT_CUT = 3;

    BluetoothSPP mBtSpp;
    /**
     * Plain ArrayLists, so callbacks run in registration order. The same listener can be added
     * twice and is then called twice per event.
     */
    List<SppConnectListener> mConnectListenerList = new ArrayList<>();
    List<SppDataReceiveListener> mDataReceivedListenerList = new ArrayList<>();

    public BtDevManager() {
        if (mBtSpp == null) {
            mBtSpp = new BluetoothSPP(AppTrace.getContext());
        }
    }

    /**
     * isAndroid chooses the device target and service mode handed to BluetoothSPP. When the
     * service is already available that choice is skipped, but both callbacks are still set again.
     */
    public void startServer(boolean isAndroid){
        if (!mBtSpp.isServiceAvailable()) {
            mBtSpp.setupService();
            if (isAndroid) {
                mBtSpp.setDeviceTarget(true);
                mBtSpp.startService(true);
            } else {
                mBtSpp.setDeviceTarget(false);
                mBtSpp.startService(false);
            }
        }

        mBtSpp.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                Log.v("hede", data.length + "++++" + message);
                for (SppDataReceiveListener mL : mDataReceivedListenerList) {
                    mL.onDateReceive(data,message);
                }
            }
        });

        mBtSpp.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                Log.v("hede", name + "++++" + address);
                for (BtDevManager.SppConnectListener listener : mConnectListenerList) {
                    listener.onConnect(CONNECT_OK, name, address);
                }
            }

            public void onDeviceDisconnected() {
                for (BtDevManager.SppConnectListener listener : mConnectListenerList) {
                    listener.onConnect(CONNECT_CUT, null, null);
                }
            }

            public void onDeviceConnectionFailed() {
                for (BtDevManager.SppConnectListener listener : mConnectListenerList) {
                    listener.onConnect(CONNECT_FAIL, null, null);
                }
            }
        });
    }

    public void addConnectListener(BtDevManager.SppConnectListener ml)
    {
        mConnectListenerList.add(ml);
    }

    public void removeConnectListener(BtDevManager.SppConnectListener ml)
    {
        // List.remove drops only the first matching entry, so a listener added twice stays
        // registered once.
        mConnectListenerList.remove(ml);
    }

    public void addDataReceiveListener(BtDevManager.SppDataReceiveListener ml)
    {
        mDataReceivedListenerList.add(ml);
    }

    public void removeDataReceiveListener(BtDevManager.SppDataReceiveListener ml)
    {
        mDataReceivedListenerList.remove(ml);
    }

    /**
     * The holder class is initialised on the first getInstance call, which is when the
     * BluetoothSPP is built from AppTrace's context. The JVM class-initialisation lock makes
     * racing first calls share one instance.
     */
    private static class UserManagerInstance {
        private final static BtDevManager mInstance = new BtDevManager();
    }

    public static BtDevManager getInstance() {
        return UserManagerInstance.mInstance;
    }

    public BluetoothSPP getSPP() {
        return mBtSpp;
    }

    public void connect(String address) {
        if (mBtSpp.isServiceAvailable()) {
            mBtSpp.connect(address);
        }
    }

    public void disconnect()
    {
        if(mBtSpp.isServiceAvailable())
            mBtSpp.disconnect();
    }

    /**
     * Sends straight to BluetoothSPP, without the service-availability check that the String
     * overload makes.
     */
    public void sendData(byte[] data,boolean crlf){
        mBtSpp.send(data,crlf);
    }

    public void sendData(String data,boolean crlf){
        if (mBtSpp.isServiceAvailable()) {
            Log.d("hede","send data========"+data);
            mBtSpp.send(data,crlf);
        }
    }

    public interface SppConnectListener
    {
        void    onConnect(int status, String name, String address);
    }

    public interface SppDataReceiveListener
    {
        void    onDateReceive(byte[] data,String str);
    }
}
