/*
 * Runs a classic Bluetooth RFCOMM client link to the watch and turns its traffic into AT-command
 * handling. On creation it listens for adapter and discovery broadcasts and, with the adapter on,
 * picks a device and starts BtClientConnectThread. That thread opens a socket with
 * SIMPLE_BT_APP_UUID and hands it to connect(socket, device), which starts BluetoothDataThread.
 * The data thread greets the watch, reads chunks, answers some commands in ReadToWrite and
 * forwards the rest to the static sppList listeners. mState is guarded by the service's lock, and
 * failures on either thread reach each listener's onDisconnect.
 */
package com.ixreno.contro.ssp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.ixreno.contro.blelibrary.tool.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothSppService extends Service {
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    /**
     * Read and written only through the synchronized getState and setState, so every thread sees
     * it under the service's lock.
     */
    private int mState;
    Context mContext=null;
    private BluetoothAdapter defaultAdapter;
    public final static String TAG = "hede";
    private BluetoothDataThread mBtDataThread;
    private BtClientConnectThread mClientConnectThread;
    private ScantBroadcast mScantBroadcast = null;
    private BtSocketRead  mBtSocketRead;
    /**
     * Static, so a device chosen in one service instance survives into the next; findDevices
     * reuses it when nothing is bonded.
     */
    private static BluetoothDevice remoteDevice;
    public static final UUID SIMPLE_BT_APP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Iterated on the connect and data threads while BluetoothHfpService adds and removes itself
     * from its own lifecycle methods.
     */
    public static ArrayList<BluetoothSppLisenter> sppList=new ArrayList<BluetoothSppLisenter>();

	@Override
	public void onCreate() {
		super.onCreate();
        LogUtil.v("_______onCreate");
        mContext=this;
        // mBtSocketRead and defaultAdapter must be set before initScantBroadcast, because it may
        // call findDevices at once, which reads defaultAdapter and can start a link whose data
        // thread uses mBtSocketRead.
        mBtSocketRead=new  BtSocketRead(mContext);
        defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        initScantBroadcast();
        mState = STATE_NONE;

	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    @Override
    public void onDestroy() {
        LogUtil.v("_______onDestroy");
        unregisterReceiver(mScantBroadcast);
        stop();
        super.onDestroy();
    }
    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     * @param socket  The BluetoothSocket on which the connection was made
     * @param device  The BluetoothDevice that has been connected
     */
    public synchronized void connect(BluetoothSocket socket, BluetoothDevice device) {
        LogUtil.v("$$connect(BluetoothSocket socket, BluetoothDevice$$$");
        if (mBtDataThread != null) {mBtDataThread.cancel();}
        // Start the thread to manage the connection and perform transmissions
        mBtDataThread = new  BluetoothDataThread(socket);
        mBtDataThread.start();

        setState(STATE_CONNECTED);
    }
    private synchronized void setState(int state) {
        mState = state;

    }
    /**
     * Return the current connection state. */
    public synchronized int getState() {
        return mState;
    }
    /**
     * Stop all threads
     */
    public synchronized void stop() {
        // stop() nulls mBtDataThread after cancelling it, so the ending data thread finds null,
        // sets STATE_NONE again and still notifies listeners left in sppList.
        if (mClientConnectThread != null) {mClientConnectThread.cancel(); mClientConnectThread = null;}
        if (mBtDataThread != null) {mBtDataThread.cancel(); mBtDataThread = null;}
            setState(STATE_NONE);
    }

    /**
     * Write to the data thread
     * @param out The bytes to write
     * @see BluetoothDataThread#writeData(byte[], Boolean)
     */
    public synchronized void write(byte[] out,boolean iUncode) {
            // Without a live data thread the bytes are dropped silently; iUncode is passed on but
            // writeData never reads it.
            if (mBtDataThread != null)
              mBtDataThread.writeData(out,iUncode);
    }
    private void  setStatus(String string) {
    	LogUtil.v(string+"&&&&&");
    	
	}
    private BluetoothSocket createBluetoothSocket(BluetoothDevice device,UUID SIMPLE_BT_APP_UUID)  throws IOException{
        return  device.createRfcommSocketToServiceRecord(SIMPLE_BT_APP_UUID);
    }
    public interface HistorySppLisenter{
    	public void onHistoryFinish();
    }
    static HistorySppLisenter mHistoryL;
    /**
     * Scans one decoded chunk for AT markers in a fixed order and acts on the first match: the
     * call and SMS markers do nothing, AT+STEP logs getStepInfo for byte pairs 8/9, 10/11, 12/13
     * and 14/15 of the raw buffer, AT+SN writes B_AT_GS_STATUS, AT+GET_STEP writes B_AT_GET_STEP
     * and AT+ALARM calls playSound.
     */
    private void ReadToWrite(String st,byte[] mbyte){
        LogUtil.v("ReadToWrite&&&&&&&&"+st);
        int index=-1;
        int c=0;
        if ((index=st.indexOf("unknow data"))!=-1)
            return;
        if (((index=st.indexOf("AT+REC_NUM:"))!=-1)||((index=st.indexOf("AT+REC_MISS_NUM"))!=-1)||((index=st.indexOf("AT+REC_C"))!=-1)
                ||((index=st.indexOf("AT+nSMS_N:NUM"))!=-1)||((index=st.indexOf("AT+SMSHEAD"))!=-1)||((index=st.indexOf("AT+SMS="))!=-1)
                ||((index=st.indexOf("AT+SMS:NEXT"))!=-1)) {

        }else if(((index=st.trim().indexOf("AT+STEP"))!=-1)){
          LogUtil.v(mBtSocketRead.getStepInfo(mbyte, 8, 9)+"####");
          LogUtil.v(mBtSocketRead.getStepInfo(mbyte, 10, 11)+"&&&&");
          LogUtil.v(mBtSocketRead.getStepInfo(mbyte, 12, 13)+"&&&&");
          LogUtil.v(mBtSocketRead.getStepInfo(mbyte, 14, 15)+"&&&&");
        }else if(((index=st.trim().indexOf("AT+SN"))!=-1)){
          write(BtSocketRead.B_AT_GS_STATUS, false);   	
        }else if(((index=st.trim().indexOf("AT+GET_STEP"))!=-1)){       	  
          write(BtSocketRead.B_AT_GET_STEP, false);
        }else if(((index=st.trim().indexOf("AT+ALARM"))!=-1)){
          mBtSocketRead.playSound(mContext);
        }else if(((index=st.trim().indexOf("AT+GS="))!=-1)){ 
        	// Takes the last two characters as a number, e.g. "AT+GS=07" gives 7; a non-digit tail
        	// throws NumberFormatException, which reaches run()'s catch and ends the link.
        	c=Integer.parseInt(st.trim().substring(st.trim().length()-2));
      	}else if((index=st.trim().indexOf("AT+SETTING:"))!=-1){
        }
    }

    /**
     * Owns one connected socket and its streams; it reads on its own thread, while writeData may
     * be called from any thread.
     */
    public class BluetoothDataThread extends  Thread{
    	private final BluetoothSocket dataSocket;
    	private final InputStream inData;
    	private final OutputStream outData;
		public BluetoothDataThread(BluetoothSocket socket) {

            dataSocket = socket;
            InputStream iS = null;
            OutputStream oS = null;
            // A failed stream lookup leaves that field null: a null output stream skips the
            // greeting below, and a null input stream makes the first read in run() throw, which
            // is handled as a disconnect.
            try {
                iS = socket.getInputStream();
                oS = socket.getOutputStream();
            } 
            catch (IOException e) { LogUtil.v("&&&2222&&"+e); }

            inData = iS;
            outData = oS;
           
            if(outData!=null) {
                try {
                    // Greeting order: time sync, a 50 ms pause, onFinishSppService for each
                    // listener, then B_AT_SN. It runs on the thread that constructs this object,
                    // before start().
                    writeData(mBtSocketRead.sendTimeSyns(), false);
                    Thread.sleep(50);
                    for (BluetoothSppLisenter l:sppList)
                         l.onFinishSppService();
                    writeData(BtSocketRead.B_AT_SN, false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            LogUtil.v("&&&&&"+socket);

        }
		public void run() {
			byte[] mData = new byte[256];
			int  numReadedBytes = 0;
            String inStr = "";
                try {
					while(true)	{
                        // Each read of up to 256 bytes is decoded on its own with the platform
                        // charset and handled as one message; at end of stream read returns -1,
                        // the String constructor throws, and the catch below treats it as a
                        // disconnect.
                        numReadedBytes = inData.read(mData, 0, 256);
                        inStr = new String(mData, 0, numReadedBytes);
                        // Any chunk containing "unknow data" or a lowercase "ok" anywhere, e.g.
                        // "book", is dropped before ReadToWrite and the listeners.
                        if (((inStr.trim().indexOf("unknow data")!=-1))||((inStr.trim().indexOf("ok")!=-1))) {

                        } else {
                            ReadToWrite(inStr, mData);
                            for (BluetoothSppLisenter l : sppList) {
                                // Listeners get the reused mData buffer; the next read overwrites
                                // it, so bytes needed later must be copied.
                                l.onReceiveMessage(this, inStr, mData);
                            }
                        }
					}
				} 
				catch (Exception e) {
					LogUtil.v(e+"$$$3333$$$");
					cancel();
					synchronized (BluetoothSppService.this) {
						if (mBtDataThread != null && mBtDataThread != this) return; // a newer link replaced this one
						setState(STATE_NONE);
					}
					for (BluetoothSppLisenter l:sppList){
						 l.onDisconnect();
				    }
				}
		}	
		public void cancel() {
			try {
                dataSocket.close();
            }catch (IOException e) {}
			}
		
		/**
		 * Synchronized on this thread object so writes from different threads don't interleave;
		 * IOException is swallowed, but a null outData or buffer throws NullPointerException to
		 * the caller.
		 */
		public synchronized void writeData(byte[] buffer,Boolean iUncode) {
			int mlength=0;
			try {
            	mlength=buffer.length;
				LogUtil.v("writeData+&&&&"+mlength);
				outData.write(buffer, 0, mlength);
			   
			} catch (IOException e) { }
		}
	}

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    public class BtClientConnectThread extends Thread {
        private BluetoothAdapter mBtAdapter;
        private BluetoothDevice remoteDevice;
        public BluetoothSocket mClientSocket;
        public boolean status;
        public BtClientConnectThread(BluetoothDevice device) {
            remoteDevice = device;

        }

        public BtClientConnectThread(BluetoothDevice device,BluetoothAdapter ba) {
            remoteDevice = device;
            mBtAdapter = ba;
        }

        public void run() {
            boolean status = false;

            try {
                LogUtil.v(remoteDevice.getName()+"&&&&&"+remoteDevice.getAddress());
                mClientSocket=createBluetoothSocket(remoteDevice, SIMPLE_BT_APP_UUID);
                if(mClientSocket!=null)
                    mClientSocket.connect();
                status = true;
            } catch (IOException e) {
                LogUtil.v("CONNECT:"+e.toString());
                // Each failure notifies onDisconnect, and BluetoothHfpService reacts by restarting
                // this service while the adapter is enabled.
                for (BluetoothSppLisenter l:sppList){
                    l.onDisconnect();
                }
            }  catch (SecurityException e) {
                LogUtil.v("CONNECT2:"+e.toString());
                for (BluetoothSppLisenter l:sppList){
                    l.onDisconnect();
                }

            }  catch (IllegalArgumentException e) {
                LogUtil.v("CONNECT3:"+e.toString());
                for (BluetoothSppLisenter l:sppList){
                    l.onDisconnect();
                }
            }

            // On failure cancel() closes the socket and nulls mClientSocket unless close throws,
            // which skips the hand-off below.
            if (status == false) {
                this.status = false;
                cancel();
                setState(STATE_NONE);
            } else {
                this.status = true;
            }

            if (mClientSocket != null) {
                connect(mClientSocket,remoteDevice);
            }
        }

        public void stopConnecting() {
            try {
                mClientSocket.close();
            } catch (Exception e) {
            }
        }

        public boolean getConnectStatus() {
            return status;
        }

        /** Will cancel an in-progress connection, and close the socket */
        public void cancel() {
            try {
            	if(mClientSocket!=null)
                    mClientSocket.close();
            	mClientSocket=null;
            } catch (IOException e) {
                Log.e("hede", "close() of connect  socket failed", e);
            	
            }
           
        }
    }
    private class ScantBroadcast extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                setStatus("Broadcast: Got ACTION_STATE_CHANGED");
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if(state == BluetoothAdapter.STATE_ON)
                {
                    findDevices();
                }
            } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                setStatus("Broadcast: Got ACTION_FOUND");
                BluetoothDevice d =  intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                setStatus("Device: "+d.getName()+"@"+d.getAddress());
                if(d == null) return;
                // Each named device found starts its own connect thread through takeAction, and
                // mClientConnectThread keeps only the newest.
                remoteDevice = d;
                if(d.getName()!=null) takeAction();
            }

        }
    }
    /**
     * With several bonded devices, remoteDevice ends as the last one in the set's iteration order
     * and only that one is tried. With none bonded, a device remembered in the static field is
     * reused; discovery starts only when that is null too.
     */
    private  void findDevices() {
        Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
        
        for (BluetoothDevice d : pairedDevices) {
        	setStatus("Found device: " + d.getName()+"@"+d.getAddress());
        	remoteDevice = d;
        }
        	//Scant Remote Device
            if(remoteDevice==null) { 
            	setStatus("Starting discovery...");
            	
            	if (defaultAdapter.startDiscovery()) {
            		setStatus("Discovery started...");
            	}
            }else {
            	setStatus("Remote Device Address:"+remoteDevice.getAddress());
            	takeAction();
            }
    }
    /**
     * Unlike connect(device, secure), this path leaves mState unchanged until the connect thread
     * finishes.
     */
    private void takeAction() {
        mClientConnectThread = new BtClientConnectThread(remoteDevice, defaultAdapter);
        mClientConnectThread.start();
    }
    private void initScantBroadcast() {
        mScantBroadcast = new ScantBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mScantBroadcast, filter);
		
        // ACTION_STATE_CHANGED fires only on a change, so an adapter that is already on is handled
        // here at registration.
        if(defaultAdapter.getState() ==BluetoothAdapter.STATE_ON) { 
            findDevices();
        }

		
	}
    /**
     * secure is not read. Holding this lock makes the new thread's own setState calls wait, so
     * STATE_CONNECTING is stored first and can't overwrite a later result.
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Start the thread to connect with the given device
        mClientConnectThread = new BtClientConnectThread(device,defaultAdapter);
        mClientConnectThread.start();
        setState(STATE_CONNECTING);
    }
    public static void setHistorySppLisenter(HistorySppLisenter hLisenter){
    	mHistoryL=hLisenter;
    }

    /**
     * In this file the callbacks are invoked from the connect and data threads, not from the main
     * thread.
     */
    public interface BluetoothSppLisenter {
        public void onFinishSppService();
        public void onReceiveMessage(BluetoothDataThread dt,String inStr,byte[] mbyte);
        public void onDisconnect();
    }
}
