/*
 * Opens a Bluetooth RFCOMM link to a device by address, or accepts one as a server through listen,
 * then reads incoming bytes on a background thread and writes bytes on the caller's thread. A
 * client connection needs open first, to connect the socket and post onSppConnected, and then
 * init, to fetch both streams and start the reader; close stops the reader and tears down the
 * streams and socket. A separate reconnect path polls the shared static A2DP proxy on a Timer,
 * counts failed checks and reports error 2002 once the configured maximum is reached. An A2DP
 * connected broadcast or a successful poll stops the polling and, after a delay, tells listeners
 * they can reconnect. Socket, stream and timer changes are made under mFlowLock, because caller,
 * timer, reader and main threads all touch them.
 */
package com.lorvevel.liblinker.physical.spp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.libutils.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/*
 * Manages connections and data transfer
 */
public class SppController extends AbstractPhysical {
	private static final String TAG = "LorvevelSPP";
	
	/**
	 * Volatile because isOpened may read it from any thread; it is set after connect or accept and
	 * cleared on disconnect or on an init failure.
	 */
	volatile boolean mIsConnected;
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothSocket mbsSocket = null;
	private InputStream mInStream = null;
	private OutputStream mOutStream = null;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Separate from the object monitor that the synchronized open and close hold; connect, init,
	 * disconnect, write and timer changes all serialize on this lock.
	 */
	private Object mFlowLock = new Object();

	private ConnectedThread mConnectedThread;
	SppLinkParam mSppLinkParam;

	private Timer mTimerForCheckProfile;
	private TimerTask mTimerTaskForCheckProfile;
	/**
	 * The period is both the first delay and the repeat interval of CheckProfileTask, and twice
	 * the period is the stable-connection delay; with the defaults, 40 failed checks at 6000 ms
	 * give 240000 ms of polling before the error.
	 */
	private int PERIOD_MS_TO_CHECK_PROFILE = 6000;
	private int MAX_COUNT_OF_PROFILE_CHECK = 40;

	private Timer mTimerForConnectionError;
	private TimerTask mTimerTaskForConnectionError;
	private int DELAY_MS_TO_NOTIFY_CONNECTABLE = 2000;
	/**
	 * Grows by one on each failed profile check, and also when polling restarts while the
	 * stable-connection timer is still pending; it is reset to 0 after the timeout error or when
	 * that timer fires.
	 */
	private int mConnectionErrorCounter = 0;

	private SppListenerMgr mSppListenerMgr = new SppListenerMgr();


    /**
     * Static, so every instance shares one listener and one A2DP proxy; the proxy arrives
     * asynchronously and may still be null right after construction.
     */
    static MyProfileServiceListener gMyProfileServiceListener;
    static BluetoothA2dp gBluetoothProfileA2DP;

    Context mCtx;
	public SppController(Context ctx) {
		this.mCtx = ctx;
		this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (this.mBluetoothAdapter != null) {
			// Only the first instance asks for the proxy; later instances reuse the static one.
			if (SppController.gMyProfileServiceListener == null) {
				SppController.gMyProfileServiceListener = new MyProfileServiceListener();
				this.mBluetoothAdapter.getProfileProxy(
						this.mCtx,
			    	    SppController.gMyProfileServiceListener,
			    	    BluetoothProfile.A2DP);
			}
		}

		// If registration fails, it is only logged, and the polling task becomes the only way to
		// detect an A2DP connection.
		try {
			IntentFilter a2dpIntentFilter = new IntentFilter();
			a2dpIntentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
			this.mCtx.registerReceiver(mPhoneStateListener, a2dpIntentFilter);
		} catch (Exception e) {
			gLogger.e(e);
		}
	}

	public void addSppStateListener(String idx, SppListener listener) {
		mSppListenerMgr.addListener(idx, listener);
	}

	public void removeSppStateListener(String idx) {
		mSppListenerMgr.removeListener(idx);
	}

	@Override
	public synchronized int open(LinkParam linkParam) {
		gLogger.d(TAG, "open: " + (linkParam == null ? null : linkParam.getLinkAddress()));
		if ((linkParam == null)) {
			gLogger.e(TAG, "address is invalid");
			return 2002;
		}

		// Stored before the remaining checks, so init, the broadcast receiver and the polling task
		// use this address even when open fails afterwards.
		mSppLinkParam = (SppLinkParam) linkParam;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null || linkParam.getLinkAddress() == null) {
			gLogger.e(TAG, "BluetoothAdapter not initialized or invalid parameter.");
			return 2002;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			gLogger.e(TAG, "mBluetoothAdapter is not enable.");
			return 2002;
        }

		BluetoothDevice BTDevice = mBluetoothAdapter.getRemoteDevice(linkParam.getLinkAddress());
		if (BTDevice == null) {
			gLogger.e(TAG, "Device not found.  Unable to connect.");
			return 2002;
		}

		return doConnect(BTDevice);
	}
	
	@Override
	public int init() {
		BluetoothDevice BTDevice = mBluetoothAdapter.getRemoteDevice(mSppLinkParam.getLinkAddress());
		if (BTDevice == null) {
			gLogger.e(TAG, "Device not found.  Unable to connect.");
			return 2003;
		}

		if (!isOpened()) {
			gLogger.e(TAG, "not connected.");
			return 2003;
		}

		return doInit(BTDevice);
	}
	
	@Override
	public synchronized int close() {
		gLogger.d(TAG, "close()");
		synchronized (mFlowLock) {
			stopConnectedThread();
		
			return doDisconnect();
		}
	}

	@Override
	public void destroy() {
		gLogger.d(TAG, "destroy()");
		try {
			this.mCtx.unregisterReceiver(this.mPhoneStateListener);  
		} catch (Exception e) {
			gLogger.e(e);
		}

		stopCheckConnectable();

		if ((mBluetoothAdapter != null) && (gBluetoothProfileA2DP != null)) {
			gLogger.d(TAG, "closeProfileProxy(): A2DP");
			this.mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, gBluetoothProfileA2DP);
			gBluetoothProfileA2DP = null;
		}

		mSppListenerMgr.clearListener();
		close();
	}

	@Override
	public boolean isOpened() {
		return mIsConnected;
	}
	
	@Override
	public int write(byte[] data) {
		gLogger.d(TAG, "write()");
		synchronized (mFlowLock) {
		
			try {
				gLogger.d(TAG, "write: " + Converter.byte2HexStr(data));
				mOutStream.write(data);
			} catch (Exception e) {
				gLogger.e(e);
				return 1;
			}
		
		}

		gLogger.d(TAG, "write() done");
		return 0;
	}
		
	/** 
	 * 1. Stop Timer if exists.
	 * 2. Start Timer (PERIOD_MS_TO_CHECK_PROFILE, Repeat)
	 * 3. If counter of timer tasks reaches Limit Count, Raise Error Event to user. 
	 */
	@Override
	public void startCheckConnectable()  {
		gLogger.d(TAG, "startCheckConnectable");
		synchronized (mFlowLock) {
			if (mTimerForCheckProfile != null) {
				mTimerForCheckProfile.cancel();
				mTimerForCheckProfile = null;
			}
			if (mTimerTaskForCheckProfile != null) {
				mTimerTaskForCheckProfile.cancel();
				mTimerTaskForCheckProfile = null;
			}
			
			// A pending stable-connection timer means the last reconnect did not last twice the
			// period, so the restart counts as a failure; with a maximum of 40 and a counter of
			// 39, the counter becomes 40 and the error fires at once.
			if (mTimerForConnectionError != null) {
				gLogger.d(TAG, "mConnectionErrorCounter = " + mConnectionErrorCounter);
				mConnectionErrorCounter++;
			}
			
			if (mConnectionErrorCounter < MAX_COUNT_OF_PROFILE_CHECK) {
				// Called directly on the caller's thread, not posted to the main thread.
				mSppListenerMgr.onSppWaitingReady();
				
				mTimerTaskForCheckProfile = new CheckProfileTask();
				mTimerForCheckProfile = new Timer();
				// The first check runs one full period after this call, on the Timer's own thread.
				mTimerForCheckProfile.schedule(mTimerTaskForCheckProfile, PERIOD_MS_TO_CHECK_PROFILE, PERIOD_MS_TO_CHECK_PROFILE);
			} else {
				gLogger.d(TAG, "Check Connectable Timeout!!");
				mSppListenerMgr.onSppError(2002);
				
				// Reset Counter Of Tasks
				mConnectionErrorCounter = 0;
			}
		}
	}

	/** 
	 * Stop Timer if exists.
	 */
	@Override
	public void stopCheckConnectable() {
		gLogger.d(TAG, "stopCheckConnectable");
		synchronized (mFlowLock) {
			if (mTimerForCheckProfile != null) {
				mTimerForCheckProfile.cancel();
				mTimerForCheckProfile = null;
			}
			if (mTimerTaskForCheckProfile != null) {
				mTimerTaskForCheckProfile.cancel();
				mTimerTaskForCheckProfile = null;
			}
		}
	}

	@Override
	public void setReconnectParam(int periodMS, int maxLoopCount, int reconnectDelayMS) {
		gLogger.d(TAG, "setReconnectParam: periodMS= " + periodMS + ", maxLoopCount= " + maxLoopCount +
				", reconnectDelayMS" + reconnectDelayMS);
		this.PERIOD_MS_TO_CHECK_PROFILE = periodMS;
		this.MAX_COUNT_OF_PROFILE_CHECK = maxLoopCount;
		this.DELAY_MS_TO_NOTIFY_CONNECTABLE = reconnectDelayMS;
	}

	/**
	 *  Creates an RFCOMM socket to the device and connects it.
	 * 
	 *  @param bluetoothDevice remote device
	 *  @return 0 on success, 2004 on failure
	 */
	private int doConnect(BluetoothDevice bluetoothDevice) {
		gLogger.d(TAG, "Trying to connect: " + bluetoothDevice.getAddress());
		synchronized (mFlowLock) {
			try {
				// If createRfcomm returns null, connect throws NullPointerException, which the
				// generic catch turns into 2004.
				mbsSocket = createRfcomm(bluetoothDevice);
				gLogger.e(TAG, "mbsSocket.connect()");
				mbsSocket.connect();
				// Set before any stream exists, so a write before init returns 1.
				mIsConnected = true;
				
				// Notify listeners on the main thread.
				mMainHandler.postDelayed(new Runnable() {
				    @Override
				    public void run() {
						mSppListenerMgr.onSppConnected();
				    }
				}, 1);
			} catch (IOException ex) {
				gLogger.e(ex);
				try {
					// Only IOException from connect reaches here, so the socket is non-null at
					// this point.
					mbsSocket.close();
				} catch (IOException closeEx) {
					gLogger.e(closeEx);
				}
				mbsSocket = null;
				mIsConnected = false;
				return 2004;
			} catch (Exception e) {
				gLogger.e(e);
				mIsConnected = false;
				return 2004;
			}
		}
		gLogger.d(TAG, "SUCCESS");
		return 0;
	}

	/**
	 * Needs the socket from doConnect; on failure it clears mIsConnected and returns 2004 without
	 * closing the socket, which is left for close.
	 */
	private int doInit(BluetoothDevice bluetoothDevice) {
		gLogger.d(TAG, "doInit()");
		synchronized (mFlowLock) {
			try {
				mOutStream = mbsSocket.getOutputStream();
				mInStream = mbsSocket.getInputStream();
				startConnectedThread(bluetoothDevice.getAddress());
				
				// Notify listeners on the main thread.
				mMainHandler.postDelayed(new Runnable() {
				    @Override
				    public void run() {
				        mSppListenerMgr.onSppInitialized();
				    }
				}, 1);
			} catch (IOException ex) {
				gLogger.e(ex);
				mIsConnected = false;
				return 2004;
			} catch (Exception e) {
				gLogger.e(e);
				mIsConnected = false;
				return 2004;
			}
		}
		gLogger.d(TAG, "SUCCESS");
		return 0;
	}

	/**
	 * Returns 0 only when a socket existed and closed without an exception; with no socket it
	 * returns 2004 and posts no notice.
	 */
	private int doDisconnect() {
		gLogger.d(TAG, "doDisconnect");
		boolean isOk = false;
		synchronized (mFlowLock) {
			try {
				gLogger.d(TAG, "Trying to disconnect: " + (mSppLinkParam == null ? null : mSppLinkParam.getLinkAddress()));

				if (mInStream != null) {
					mInStream.close();
					mInStream = null;
				}

				if (mOutStream != null) {
					mOutStream.close();
					mOutStream = null;
				}

				if (mbsSocket != null) {
					gLogger.d(TAG, "BluetoothSocket closing");
					mbsSocket.close();
					// Polls isConnected up to three times, 500 ms apart, so it can block for up to
					// 1500 ms while holding both locks.
					for(int i = 0; i < 3; i++) {
						if (!mbsSocket.isConnected()) {
							gLogger.d(TAG, "BluetoothSocket closed");
							break;
						} else {
							SystemClock.sleep(500);
						}
					}
					
					mbsSocket = null;
					isOk = true;
				}
			} catch (Exception ex) {
				mInStream = null;
				mOutStream = null;
				mbsSocket = null;
				gLogger.e(ex);
				isOk = false;
			}
			
			mIsConnected = false;
			gLogger.d(TAG, "isOk = " + isOk);
			if (isOk) {
				SystemClock.sleep(10);
				mMainHandler.post(new Runnable() {
				    @Override
				    public void run() {
						mSppListenerMgr.onSppDisconnected();
				    }
				});
			}
		}

		if (!isOk) {
			return 2004; //ERROR
		}
		return 0; // SUCCESS
	}

	/**
	 * Builds a secure RFCOMM socket that finds the service on the device by the stored UUID; any
	 * exception yields null.
	 */
	private BluetoothSocket createRfcomm(BluetoothDevice remoteDevice) {
		gLogger.e(TAG, "createRfcomm: " + mSppLinkParam.getSppUUID().toString());
		try {
			return remoteDevice.createRfcommSocketToServiceRecord(mSppLinkParam.getSppUUID());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The previous reader is only flagged to stop and may still be blocked in read when the new
	 * one starts.
	 */
	public void startConnectedThread(String bluetoothDeviceAddress) {
		stopConnectedThread();

		mConnectedThread = new ConnectedThread();
		mConnectedThread.bdAddr = bluetoothDeviceAddress;
		mConnectedThread.start();
	}

	public void stopConnectedThread() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * One blocking read of up to 2000 bytes; exactly dataLen bytes are copied, a return of 0 or -1
	 * delivers nothing, and listeners receive the data on the reader thread.
	 */
	private void handleInputStream() throws IOException {
		gLogger.d(TAG, "handleInputStream()");
		byte[] buffer = new byte[2000];
		int dataLen = mInStream.read(buffer);

		if (dataLen > 0) {
			byte[] data = new byte[dataLen];
			
			System.arraycopy(buffer, 0, data, 0, dataLen);
			gLogger.d(TAG, "read: " + Converter.byte2HexStr(data));
			mSppListenerMgr.onSppDataReceived(data);
		}
	}

	// [Flow of A2DP Profile Connected]
	void doPostActionOfA2dpConnected() {
		gLogger.d(TAG, "doPostActionOfA2dpConnected()");
		boolean isReconnecting = false;
		synchronized (mFlowLock) {
			if (mTimerForCheckProfile != null) {
				stopCheckConnectable();
				isReconnecting = true;
			} 
		}
		
		if (isReconnecting) {
			gLogger.d(TAG, "DELAY_MS_TO_NOTIFY_CONNECTABLE = " + DELAY_MS_TO_NOTIFY_CONNECTABLE);
			// Posted to the main thread after the delay.
			mMainHandler.postDelayed(new Runnable() {
			    @Override
			    public void run() {
					mSppListenerMgr.onSppReadyToReconnect();
					
					// Clears the error counter once the reconnected channel stays up long enough
					startStableConnectionTimer();
			    }
			}, DELAY_MS_TO_NOTIFY_CONNECTABLE);
		}
	}

	/**
	 * A daemon Timer that fires once after twice the period; while it is pending,
	 * startCheckConnectable counts a restart as a failure.
	 */
	void startStableConnectionTimer() {
		gLogger.d(TAG, "startStableConnectionTimer");
		synchronized (mFlowLock) {
			stopStableConnectionTimer();
			
			mTimerForConnectionError = new Timer(true);
			mTimerTaskForConnectionError= new TimerTaskForConnectionError();
				
			// It means this SPP Channel survives when the time is up,
			// and will clear counter of continuous build up channel failure.
			mTimerForConnectionError.schedule(mTimerTaskForConnectionError, (PERIOD_MS_TO_CHECK_PROFILE * 2));	
		}
	}

	void stopStableConnectionTimer() {
		gLogger.d(TAG, "stopStableConnectionTimer");
		synchronized (mFlowLock) {
			if (mTimerForConnectionError != null) {
				mTimerForConnectionError.cancel();
				mTimerForConnectionError = null;
			}
			if (mTimerTaskForConnectionError != null) {
				mTimerTaskForConnectionError.cancel();
				mTimerTaskForConnectionError = null;
			}
		}
	}

	/**
	 * Nulls the timer as well as resetting the counter, so later calls to startCheckConnectable
	 * stop counting restarts.
	 */
	class TimerTaskForConnectionError extends TimerTask {
		@Override
		public void run () {
			synchronized (mFlowLock) {
				mConnectionErrorCounter = 0;
				mTimerForConnectionError.cancel();
				mTimerForConnectionError = null;
			}
		}
	}

	class CheckProfileTask extends TimerTask {
		private boolean isA2dpConnected (String bluetoothDeviceAddress) {
			gLogger.d(TAG, "isA2dpconnected: " + bluetoothDeviceAddress);
			// Without a bound proxy, the proxy is requested again and this tick counts as a failed
			// check.
			if (gBluetoothProfileA2DP == null) {
				gLogger.d(TAG, "getProfileProxy: A2DP");
           	    mBluetoothAdapter.getProfileProxy(
           	    		mCtx,
           	    		gMyProfileServiceListener,
           	    	    BluetoothProfile.A2DP);
				return false;
			}
			
	        BluetoothDevice pairedDevice = mBluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress);		    
            int connectionState = gBluetoothProfileA2DP.getConnectionState(pairedDevice);
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
        		gLogger.d(TAG, "A2DP profile of " + bluetoothDeviceAddress + ": CONNECTED");
            	return true;
            }
    		
    		gLogger.d(TAG, "A2DP profile of " + bluetoothDeviceAddress + ": " + connectionState);
        	return false;
		}

		@Override
		public void run() {
			// Ticks while the adapter is off leave the counter unchanged, so polling goes on
			// without ever reaching the limit.
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
				return;
			}

			gLogger.d(TAG, "PERIOD_MS_TO_CHECK_PROFILE = " + PERIOD_MS_TO_CHECK_PROFILE);
			gLogger.d(TAG, "MAX_COUNT_OF_PROFILE_CHECK = " + MAX_COUNT_OF_PROFILE_CHECK);
			gLogger.d(TAG, "mConnectionErrorCounter = " + mConnectionErrorCounter);
			// Checked before probing, so with the defaults the 40th failure comes at 240000 ms and
			// the next tick, at 246000 ms, stops polling and reports 2002.
			if (mConnectionErrorCounter >= MAX_COUNT_OF_PROFILE_CHECK) {
				gLogger.d(TAG, "Check Connectable Timeout!!");
				
				stopCheckConnectable();
				mSppListenerMgr.onSppError(2002);
				
				// Reset Counter Of Tasks
				mConnectionErrorCounter = 0;
				return;
			}
			
			// The scan mode is used only for logging.
			String modeStr = "";
			switch (mBluetoothAdapter.getScanMode()) {
			case BluetoothAdapter.SCAN_MODE_NONE:
				modeStr = "SCAN_MODE_NONE"; // 20
				break;
			case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
				modeStr = "SCAN_MODE_CONNECTABLE"; // 21
				break;
			case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
				modeStr = "SCAN_MODE_CONNECTABLE_DISCOVERABLE"; // 23
				break;
			}
			
			gLogger.d(TAG, "BluetoothAdapter scanMode: " + modeStr);

			// Probes the address stored by the last open.
			boolean isConnected = isA2dpConnected(mSppLinkParam.getLinkAddress());
			if (!isConnected) {
				mConnectionErrorCounter++;
			} else {
				doPostActionOfA2dpConnected();
			}
		}
	}		
	
	/**
	 * Keeps the static A2DP proxy that the polling task and destroy use, and clears it when the
	 * profile service goes away.
	 */
	class MyProfileServiceListener implements BluetoothProfile.ServiceListener {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			gLogger.d(TAG, "onServiceConnected: profile= " + profile);
			if (profile == BluetoothProfile.A2DP) {
				gBluetoothProfileA2DP = (BluetoothA2dp) proxy;
			}
		}

		@Override
		public void onServiceDisconnected(int profile) {
			gLogger.d(TAG, "onServiceDisconnected: profile= " + profile);
			if (profile == BluetoothProfile.A2DP) {
				gBluetoothProfileA2DP = null;
			}
		}
	}

	public BroadcastReceiver mPhoneStateListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			// Runs on the main thread; only STATE_CONNECTED for the stored address, compared
			// case-insensitively, triggers the reconnect flow, and CONNECTING is only logged.
			if (intent.getAction().equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);

				gLogger.d(TAG, "mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
				gLogger.d(TAG, "state: " + state);

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null) {
					return;
				}

				gLogger.d(TAG, "BDA: " + device.getAddress());
				if (mSppLinkParam == null || !device.getAddress().equalsIgnoreCase(mSppLinkParam.getLinkAddress())) {
					return;
				}
				
				if (state == BluetoothA2dp.STATE_CONNECTING) {
					gLogger.d(TAG, "BluetoothA2dp STATE_CONNECTING");
				} else if (state == BluetoothA2dp.STATE_CONNECTED) {
					gLogger.d(TAG, "BluetoothA2dp STATE_CONNECTED");
					doPostActionOfA2dpConnected();
				}
			}
		}
	};

	/**
	 * Any IOException closes the whole connection and ends the thread; other exceptions are logged
	 * and the loop keeps reading.
	 */
	private class ConnectedThread extends Thread {
		public String bdAddr;
		private boolean mmIsRunning = true;

		public ConnectedThread() {
		}
		
		@Override
		public void run() {
			gLogger.d(TAG, "ConnectedThread running");
			while (mmIsRunning) {
				try {
					if (mbsSocket != null) {
						handleInputStream();
					}
				} catch (IOException ioe) {
					// The flag tells a read failure apart from one caused by cancel, and only the
					// log message differs.
					if(mmIsRunning) {
						gLogger.d(TAG, "Connected thread IO exec: " + ioe.getMessage());
					} else {
						gLogger.d(TAG, "Connected thread IO exec: " + ioe.getMessage() + "--by user");
					}
					close();
					return;
				} catch (IndexOutOfBoundsException ioobe) {
					gLogger.e(ioobe);
					ioobe.printStackTrace();
				} catch (Exception e) {
					gLogger.e(e);
					e.printStackTrace();
				}
			}
			gLogger.d(TAG, "ConnectedThread closed");
		}

		/**
		 * Only clears the flag; the loop ends after the current read returns or throws.
		 */
		public void cancel() {
			mmIsRunning = false;
			gLogger.d(TAG, "ConnectedThread cancel");
		}
	}
	
	private BluetoothServerSocket mServerSocket = null;

	/**
	 * Blocks in accept until a client connects, so it must not run on the main thread; unlike
	 * open, it gets the streams and starts the reader in one step, and it posts onSppConnected but
	 * never onSppInitialized.
	 */
	public boolean listen(UUID uuid) {
		gLogger.d(TAG, "start socket server listen...");
		if (!mBluetoothAdapter.isEnabled()) {
			return false;
		}

		try {
			mServerSocket = listenRfcomm("SPP_Server", uuid);
			mbsSocket = mServerSocket.accept();

			mOutStream = mbsSocket.getOutputStream();
			mInStream = mbsSocket.getInputStream();
            mIsConnected = true;
			gLogger.d(TAG, "mIsConnectOK true");

			// The reader's bdAddr is the local adapter's address here, not the peer's.
			startConnectedThread(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getAddress());

			mMainHandler.post(new Runnable() {
			    @Override
			    public void run() {
				mSppListenerMgr.onSppConnected();
			    }
			});
			return true;
		} catch (IOException ex) {
				gLogger.e(ex);
				// If listenRfcomm returned null, accept throws NullPointerException, which the
				// generic branch logs, and the method returns false.
				this.close();
		}catch (Exception e) {
				gLogger.e(e);
		}
		return false;
	}

	/**
	 * Closing the server socket also unblocks an accept pending in listen; onSppDisconnected is
	 * posted whatever close returned.
	 */
	public void stopListen() {
		try {
			this.close();
			mServerSocket.close();
			SystemClock.sleep(10);
		} catch (Exception e) {
			gLogger.e(e);
		}

		mMainHandler.post(new Runnable() {
		    @Override
		    public void run() {
				mSppListenerMgr.onSppDisconnected();
		    }
		});
	}

	/**
	 * Publishes a service record under this name and UUID; an IOException yields null.
	 */
	private BluetoothServerSocket listenRfcomm(String name, UUID uuid) {
		try {
			return mBluetoothAdapter.listenUsingRfcommWithServiceRecord(name, uuid);
		} catch (IOException ex) {
			return null;
		}
	}
}
