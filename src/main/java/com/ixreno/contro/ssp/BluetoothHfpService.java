/*
 * Keeps the serial link to the watch in step with the phone's headset (HFP) connection. Each start
 * command binds the HEADSET profile proxy, and headset state broadcasts drive the SPP service: a
 * connected headset triggers a delayed stop-and-start of BluetoothSppService, and a disconnected
 * one stops it. The service also joins the static listener list of BluetoothSppService. That lets
 * it capture the active data thread from incoming messages and restart the SPP service when the
 * link drops. The ACTIVITY_INIT broadcast and each restart send B_AT_STEP through that captured
 * thread.
 */
package com.ixreno.contro.ssp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.ixreno.contro.blelibrary.tool.LogUtil;

import java.util.List;

public class BluetoothHfpService extends Service implements BluetoothSppService.BluetoothSppLisenter {
    private Context mContext;
	BluetoothAdapter mBluetoothAdapter;
	BluetoothHeadset  mBluetoothHeadset;
    /**
     * Set only from onReceiveMessage, so it stays null until the SPP link has delivered a message,
     * and it is not cleared when that link ends.
     */
    public BluetoothSppService.BluetoothDataThread mBtDataThread = null;
    private final String SPP_SERVICE = "com.iLing.watch.SppService";
    private boolean isHfpConnect=false;
    private final String ACTIVITY_INIT = "com.iLing.watch.activityInit";
    public final int NOTIFY_ID = 834;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.v("--onStartCommand---");
		intiBtConnect(this);
    	return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
        mContext=this;
		initReceiver(this);
		// Joining the listener list here lets the SPP worker threads call onReceiveMessage and
		// onDisconnect on this instance.
		BluetoothSppService.sppList.add(this);
        Log.v("hede", "--onCreate---");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// One unregisterReceiver call removes BTReceiver for all four filters registered in
		// initReceiver.
		unregisterReceiver(BTReceiver);
		if(mBluetoothAdapter!=null && mBluetoothHeadset!=null) {
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			mBluetoothHeadset = null;
		}
        stopSppService(this);

	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
    public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	/**
	 * getProfileProxy answers asynchronously; mBluetoothHeadset is assigned later in
	 * mProfileListener, and any earlier proxy is closed first so repeated start commands don't
	 * leave one open.
	 */
	private void intiBtConnect(Context context) {
    	if(mBluetoothAdapter==null)
    	   mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothHeadset!=null)
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
		mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
	}
    public void initReceiver(Context context) {
    	LogUtil.v("initData-------");
    	IntentFilter filterConnect = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter filterRequest = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		IntentFilter filterDisconnect = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        mFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        mFilter.addAction(ACTIVITY_INIT);
		// The ACL connect, disconnect-request and disconnect actions reach BTReceiver, but its
		// onReceive has no branch for them, so they cause no action.
		registerReceiver(BTReceiver, filterConnect);
		registerReceiver(BTReceiver, filterRequest);
		registerReceiver(BTReceiver, filterDisconnect);
		registerReceiver(BTReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    private final BroadcastReceiver BTReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
				LogUtil.v("HEADSET STATE -> "+state);
					// Only the two final states act; connecting, disconnecting and the -1 default
					// for a missing extra are ignored.
					if(state == BluetoothProfile.STATE_CONNECTED){
						reStartSppService();
					}else if  (state==BluetoothProfile.STATE_DISCONNECTED){
						stopSppService(context);
					}
			}else if(action.equalsIgnoreCase(ACTIVITY_INIT)){
				if(mBtDataThread!=null)
    			  mBtDataThread.writeData(BtSocketRead.B_AT_STEP,false);
    		}
		}
	};
	/**
	 * Gives false while the proxy is unbound or no headset is connected; otherwise the answer
	 * comes from the first listed device.
	 */
	public boolean connect(){
		boolean connect=false;
		if(mBluetoothHeadset==null)
			return false;
		List<BluetoothDevice> deviceList = mBluetoothHeadset.getConnectedDevices();
		if (deviceList != null) {
            for (BluetoothDevice device : deviceList) {
            	LogUtil.v(device.getName()+"%%%%%%%");
                // only the first device in the list is checked
                connect = mBluetoothHeadset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
                break;
            }
		}
		return connect;
	}
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if(profile == BluetoothProfile.HEADSET) {
           	 mBluetoothHeadset = (BluetoothHeadset) proxy;
           	 // Covers a headset that was already connected before the proxy bound, since no
           	 // state-change broadcast will arrive for it.
           	 if (connect())
           	     reStartSppService();
            }
        }
        public void onServiceDisconnected(int profile) {
        	if(profile == BluetoothProfile.HEADSET) {
				LogUtil.v("onServiceDisconnected-------");
            	mBluetoothHeadset = null;
            }		
        }
    }; 
    public void setListener(BtHfpListener mL){
    	this.mBTListener=mL;
    }
    
    BtHfpListener mBTListener=null;
    public interface  BtHfpListener{
    	public void onHfpConnect();
    	public void onHfpDisconnect();  		
    }
	private void startSppService(Context mContext){
        BluetoothSppService.sppList.add(this);
	    Intent intent = new Intent(mContext, BluetoothSppService.class);
		intent.setAction(SPP_SERVICE);
		mContext.startService(intent);
	}
	private void stopSppService(Context mContext){
        BluetoothSppService.sppList.remove(this);
		Intent intent = new Intent(mContext, BluetoothSppService.class);
		intent.setAction(SPP_SERVICE);
		mContext.stopService(intent);
	}
	/**
	 * Runs on an AsyncTask worker: stop the SPP service, wait 3 s, start it again, wait 2 s, then
	 * send B_AT_STEP through the captured data thread if one exists. A restart thus takes about 5
	 * s before the command is written.
	 */
	private void reStartSppService(){
		new AsyncTask<Void, Void, Void>(){
			protected Void doInBackground(Void... arg0) {
				try {
					stopSppService(BluetoothHfpService.this);
					Thread.sleep(3000);
					startSppService(BluetoothHfpService.this);
					Thread.sleep(2000);
					if(mBtDataThread!=null)
						mBtDataThread.writeData(BtSocketRead.B_AT_STEP,false);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
				return null;
			}
			protected void onPostExecute(final Void mvoid) {
			}
		}.execute();
	}
	public BluetoothSppService.BluetoothDataThread getBtDataThread() {
		return mBtDataThread;
	}
	@Override
	public void onReceiveMessage(BluetoothSppService.BluetoothDataThread dt,String inStr, byte[] mbyte) {
		// The message content is ignored; only the delivering thread is kept, as the target for
		// later B_AT_STEP writes.
		mBtDataThread = dt;
	}

	@Override
	public void onFinishSppService() {
		
	}

	@Override
	public void onDisconnect() {
        Log.v("hede", "--onDisconnect---");
        // Called from the SPP worker threads after a failed connect or a broken read; checking the
        // adapter means a drop caused by Bluetooth being turned off does not restart the service.
        if (mBluetoothAdapter.isEnabled())
	    reStartSppService();
	}

}
