/*
 * Drives a Bluetooth link through disconnected, check-ready, connecting, connected, initializing
 * and disconnecting states on top of an AbstractPhysical, which may be an SPP or a GATT
 * controller. The constructor registers a callback listener on the controller, and most of its
 * callbacks turn link events into messages on the same queue as the public commands. Before each
 * transitionTo, a state sets _exitMsgID; BaseState.exit then posts that ID, so the next state gets
 * a starting message such as MSG_CONNECTING. ConnectingState reads the LinkParam that connect()
 * stores, so connect must come before any path that opens the link.
 */
package com.lorvevel.liblinker.statemachine;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;
import android.os.SystemClock;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.liblinker.physical.gatt.GattController;
import com.lorvevel.liblinker.physical.gatt.GattListener;
import com.lorvevel.liblinker.physical.spp.SppController;
import com.lorvevel.liblinker.physical.spp.SppListener;

/**
 * Public calls only post messages; all state work runs on the state machine's thread and results
 * go to LorvevelStateListener.
 */
public class LorvevelStateMachine extends StateMachine{

	// command
	private static final int MSG_RESET 						= 0;
	/**
	 * IDs below 11 are commands posted by the public methods or by reconnect callbacks. The higher
	 * IDs are posted by exit() or by link callbacks.
	 */
	private static final int MSG_CONNECT 					= 1;
	private static final int MSG_DISCONNECT					= 2;
	private static final int MSG_INITIALIZE				 	= 3;
	private static final int MSG_SEND_DATA 					= 4;
	private static final int MSG_CHECK_READY			 	= 5;
	
	// callback
	private static final int MSG_CHECKING_READY 			= 51;

	private static final int MSG_CONNECTING 				= 11;
	private static final int MSG_CONNECTED 					= 12;

	private static final int MSG_DISCONNECTING 				= 21;
	private static final int MSG_DISCONNECTED 				= 22;

	private static final int MSG_INITIALIZING 				= 31;
	private static final int MSG_INITIALIZED 				= 32;

	private static String TAG = LorvevelStateMachine.class.getSimpleName();
	
	private State mDisconnectedState 	= new DisconnectedState();
    private State mConnectingState 		= new ConnectingState();
    private State mConnectedState 		= new ConnectedState();
    private State mInitializingState  	= new InitializingState();
    private State mCheckReadyState		= new CheckReadyState();
    private State mDisconnectingState 	= new DisconnectingState();

	/**
	 * Retry guards test _retry > mMaxRetryCount. With 2, ConnectingState calls open() up to four
	 * times (retry 0..3) and DisconnectingState calls close() up to three times before it gives
	 * up.
	 */
	private int mMaxRetryCount = 2;
	/**
	 * Written only on the state machine thread, in ConnectedState (true) and DisconnectedState
	 * (false). It is volatile because isConnected reads it from the caller's thread.
	 */
	private volatile boolean mIsConnected = false;

	private LinkParam mLinkParam;
    private AbstractPhysical mPhysical;
    private LorvevelStateListener mListener;

    public LinkParam getLinkParam(){
    	return mLinkParam;
    }
    
    /**
     * Wakes any thread blocked in wait() on this instance once the machine halts.
     */
    @Override
    protected void onHalting(){
    	gLogger.d(TAG, "halting");
    	synchronized(this){
    		notifyAll();
    	}
    }
    
	/**
	 * enter() clears the pending exit message and the retry count, so each visit to a state starts
	 * from zero retries.
	 */
	class BaseState extends State{

		protected volatile String _stateName = "BaseState";
		protected volatile int _retry = 0;
		/**
		 * A value of -1 means no transition is pending. While it is positive, the guard at the top
		 * of each processMessage defers every incoming message, so nothing is handled between
		 * transitionTo and the actual state switch.
		 */
		protected volatile int _exitMsgID = -1;

		@Override
		public void enter() {
			gLogger.d(TAG, "enter " + _stateName);
            _exitMsgID = -1;
            _retry = 0;
		}
		@Override
		public void exit() {
			gLogger.d(TAG, "exit " + _stateName);

			if (_exitMsgID >= 0) {
				gLogger.d(TAG, "sendMessage " + _exitMsgID);
				sendMessage(obtainMessage(_exitMsgID));
			}
		}
	}
	
	class CheckReadyState extends BaseState{

		public CheckReadyState() {
			_stateName = "CheckReadyState";
		}

		@Override
		public boolean processMessage(Message message) {
			gLogger.d(TAG, _stateName + " message: " + message.what);
			if (_exitMsgID > 0) {
				deferMessage(message);
				gLogger.d(TAG, _stateName + " _exitMsgID: " + _exitMsgID);
				return true;
			}

			switch (message.what) {

			// Starts waiting for the device. The ready-to-reconnect callbacks then post
			// MSG_CONNECT, which this state handles next.
			case MSG_CHECKING_READY:
				mPhysical.startCheckConnectable();
				break;
			case MSG_CONNECT:
				mPhysical.stopCheckConnectable();
				_exitMsgID = MSG_CONNECTING;
				transitionTo(mConnectingState);
				break;
			case MSG_DISCONNECT:
				mPhysical.stopCheckConnectable();
				_exitMsgID = MSG_DISCONNECTED;
				transitionTo(mDisconnectedState);
				break;
			// No exit message is set, so DisconnectedState gets no MSG_DISCONNECTED: mIsConnected
			// and the listener are not updated by this reset.
			case MSG_RESET: // sent from onSppError / onGattFailed
				mPhysical.stopCheckConnectable();
				transitionTo(mDisconnectedState);
				break;
			default:
				break;
			}

			gLogger.d(TAG, _stateName + " msg HANDLED");
			return true;
		}
	}
	
	class DisconnectingState extends BaseState {

		public DisconnectingState() {
			_stateName = "DisconnectingState";
		}
		
		@Override
		public boolean processMessage(Message message) {
			gLogger.d(TAG, _stateName + " message: " + message.what);
			if (_exitMsgID > 0) {
				deferMessage(message);
				gLogger.d(TAG, _stateName + " _exitMsgID:" + _exitMsgID);
				return true;
			}
			
			switch(message.what) {
			case MSG_DISCONNECTING:{
				// Checked before close(), so the call with _retry 3 moves straight to
				// DisconnectedState without trying close() again.
				if (_retry > mMaxRetryCount) {
					_exitMsgID = MSG_DISCONNECTED;
					transitionTo(mDisconnectedState);
					break;
				}

				// A zero result means the close request went through; the state then waits for the
				// MSG_DISCONNECTED callback.
				int connectErr = mPhysical.close();
				if(connectErr != 0){
					gLogger.d(TAG, "retry disconnect");
					_retry++;
					// The sleep blocks the state machine thread, so no other message is processed
					// during these 500 ms.
					SystemClock.sleep(500);
					sendMessage(obtainMessage(MSG_DISCONNECTING));
				}
				break;
			}
			case MSG_DISCONNECTED : {
				 _exitMsgID = MSG_DISCONNECTED;
				transitionTo(mDisconnectedState);
				break;
				}
			default:
				break;
			}
			
			gLogger.d(TAG, _stateName + " msg HANDLED");
			return true;
		}
		
	}
	
	class InitializingState extends BaseState {

		public InitializingState() {
			_stateName = "InitializingState";
		}
		
		@Override
		public boolean processMessage(Message message) {
			gLogger.d(TAG, _stateName + " message: " + message.what);
			if (_exitMsgID > 0) {
				deferMessage(message);
				gLogger.d(TAG, _stateName + " _exitMsgID:" + _exitMsgID);
				return true;
			}
			
			switch(message.what) {
			case MSG_INITIALIZING:
				// On failure the error is reported and the machine goes back to ConnectedState
				// with no exit message, so onInitialized is not called. On success it waits for
				// MSG_INITIALIZED from the link.
				int initErr = mPhysical.init();
				if(initErr != 0){
					mListener.onFailed(initErr);
					transitionTo(mConnectedState);
				}
				break;
			case MSG_INITIALIZED:
				// Reposted on exit so that ConnectedState gets it and reports onInitialized.
				_exitMsgID = MSG_INITIALIZED;
				transitionTo(mConnectedState);
				break;
			case MSG_DISCONNECT : 
				_exitMsgID = MSG_DISCONNECTING;
				transitionTo(mDisconnectingState);
				break;
			case MSG_DISCONNECTED:
				_exitMsgID = MSG_DISCONNECTED;
				transitionTo(mDisconnectedState);
				break;
			default:
				break;
			}
			
			gLogger.d(TAG, _stateName + " msg HANDLED");
			return true;
		}
		
	}
	
	class ConnectedState extends BaseState {

		public ConnectedState() {
			_stateName = "ConnectedState";
		}
		
		@Override
		public boolean processMessage(Message message) {
			gLogger.d(TAG, _stateName + " message: " + message.what);
			if (_exitMsgID > 0) {
				deferMessage(message);
				gLogger.d(TAG, _stateName + " _exitMsgID:" + _exitMsgID);
				return true;
			}

			switch (message.what) {

			case MSG_CONNECTED: {
				mIsConnected = true;
				mListener.onConnected();
				break;
			}
			// The command is deferred as well, so it is replayed in InitializingState. There it
			// reaches the default branch, while MSG_INITIALIZING from exit() calls init().
			case MSG_INITIALIZE: {
				_exitMsgID = MSG_INITIALIZING;
				deferMessage(message);
				transitionTo(mInitializingState);
				break;
			}
			case MSG_INITIALIZED: {
				mListener.onInitialized();
				break;
			}
			case MSG_DISCONNECT: {
				_exitMsgID = MSG_DISCONNECTING;
				transitionTo(mDisconnectingState);
				break;
			}
			case MSG_DISCONNECTED: {
				_exitMsgID = MSG_DISCONNECTED;
				transitionTo(mDisconnectedState);
				break;
			}
			case MSG_SEND_DATA: {
				// obj is the byte[] set by send(). Only this state writes. In other states, unless
				// a transition is pending, MSG_SEND_DATA reaches the default branch and the packet
				// is dropped.
				byte[] packet = (byte[]) message.obj;

				mPhysical.write(packet);
				break;
			}
			default:
				break;
			}

			gLogger.d(TAG, _stateName + " msg HANDLED");
			return true;
		}
		
	}
	
	class ConnectingState extends BaseState{

		public ConnectingState() {
			_stateName = "ConnectingState";
		}
		
		@Override
		public boolean processMessage(Message message) {
			gLogger.d(TAG, _stateName + " message: " + message.what);
			if (_exitMsgID > 0) {
				deferMessage(message);
				gLogger.d(TAG, _stateName + " _exitMsgID:" + _exitMsgID);
				return true;
			}

			switch(message.what){
				case MSG_CONNECTED:
					_exitMsgID = MSG_CONNECTED;
					transitionTo(mConnectedState);
					break;
				case MSG_DISCONNECT :
					_exitMsgID = MSG_DISCONNECTING;
					transitionTo(mDisconnectingState);
					break;
				case MSG_CONNECTING:
					gLogger.d(TAG, "mPhysical.open() type = " + mLinkParam.getLinkType().toString());
					int connectErr = mPhysical.open(mLinkParam);
					gLogger.d(TAG, "ret = " + connectErr);
					// A zero result means open() started; the state then waits for the connected
					// callback. The code that the log labels GATT_ALREADY_CONNECTED is handled as
					// if already connected.
					if (connectErr == 0)
					{
						// opened; wait for the connected callback
					}
					else if (connectErr == 3003)
					{
						gLogger.d(TAG, "GATT_ALREADY_CONNECTED");
						
						// Posted to this state itself, so it follows the same path as a real
						// connected callback.
						sendMessage(obtainMessage(MSG_CONNECTED));
					}
					else if (connectErr != 0 && _retry > mMaxRetryCount) {
						gLogger.d(TAG, "out of retry limit");
						_exitMsgID = MSG_DISCONNECTED;
						transitionTo(mDisconnectedState);
						break;
					}
					else
					{
						gLogger.d(TAG, "retry connect");
						_retry++;
						SystemClock.sleep(500);
						sendMessage(obtainMessage(MSG_CONNECTING));
					}

					break;
				default: 
					break;
			}
			gLogger.d(TAG, _stateName + " msg HANDLED");
			return true;
		}
		
	}

	class DisconnectedState extends BaseState {

		public DisconnectedState() {
			_stateName = "DisconnectedState";
		}
		
		@Override
		public boolean processMessage(Message message) {
			gLogger.d(TAG, _stateName + " message: " + message.what);
			if (_exitMsgID > 0) {
				deferMessage(message);
				gLogger.d(TAG, _stateName + " _exitMsgID:" + _exitMsgID);
				return true;
			}
			
			switch(message.what){
				case MSG_CONNECT:
					_exitMsgID = MSG_CONNECTING;
					transitionTo(mConnectingState);
					break;
				case MSG_CHECK_READY:
					_exitMsgID = MSG_CHECKING_READY;
					transitionTo(mCheckReadyState);
					break;
				// The only place that clears mIsConnected and calls onDisconnected. It runs when
				// the previous state's exit posts MSG_DISCONNECTED, or when a disconnect callback
				// arrives while already disconnected.
				case MSG_DISCONNECTED:
					mIsConnected = false;
					mPhysical.stopCheckConnectable();
					mListener.onDisconnected();
					break;
				default: 
					break;
			}

			gLogger.d(TAG, _stateName + " msg HANDLED");
			return true;
		}
		
	}
	
	public SppListener mSppListener = new SppListener(){
		
		@Override
		public void onSppDataReceived(byte[] value) {
			 // Data skips the message queue and goes straight to the listener on the callback
			 // thread, whatever the current state.
			 mListener.onDataReceived(value);
		}
		
		@Override
		public void onSppConnected() {
			gLogger.d(TAG, "onSppConnected");
			sendMessage(obtainMessage(MSG_CONNECTED));
		}
		
		@Override
		public void onSppInitialized() {
			gLogger.d(TAG, "onSppInitialized");
			sendMessage(obtainMessage(MSG_INITIALIZED));
		}
		
		@Override
		public void onSppDisconnected() {
			gLogger.d(TAG, "onSppDisconnected");
			sendMessage(obtainMessage(MSG_DISCONNECTED));
		}
		
		@Override
		public void onSppError(int errCode) {
			gLogger.d(TAG, "onSppError: " + errCode);
			// The state is checked from the callback thread by its reported name. A reset is
			// posted only during check-ready, but the error is passed on in every state.
			if (getCurrentState().getName().equals("CheckReadyState")) 
			{
				sendMessage(obtainMessage(MSG_RESET));
			}
	        mListener.onFailed(errCode);
		}

		@Override
		public void onSppWaitingReady() {
			gLogger.d(TAG, "onSppWaitingReady");
			mListener.onWaitingConnectable();
		}

		@Override
		public void onSppReadyToReconnect() {
			gLogger.d(TAG, "onSppReadyToReconnect");
			// CheckReadyState handles this MSG_CONNECT by stopping the check and moving to
			// ConnectingState.
			sendMessage(obtainMessage(MSG_CONNECT));
		}
	};

	public GattListener mGattListener = new GattListener() {
		
		@Override
		public void onGattDisconnected(BluetoothGatt gatt) {
			gLogger.d(TAG, "onGattDisconnected");
			sendMessage(obtainMessage(MSG_DISCONNECTED));
		}
		
		@Override
		public void onGattConnected(BluetoothGatt gatt) {
			gLogger.d(TAG, "onGattConnected");
			sendMessage(obtainMessage(MSG_CONNECTED));
		}
		
		@Override
		public void onGattTxRxInitialized(BluetoothGatt gatt) {
			gLogger.d(TAG, "onGattTxRxInitialized");
			sendMessage(MSG_INITIALIZED);
		}
		
		@Override
		public void onGattTaskTimeout(BluetoothGatt gatt, String task, int timeoutValue) {
			gLogger.d(TAG, "onGattTaskTimeout: " + task);
			// A timeout is reported to the listener with a fixed error code, and the state does
			// not change.
			mListener.onFailed(3020);
		}
		
		@Override
		public void onGattFailed(BluetoothGatt gatt, String command, int err) {
			gLogger.d(TAG, "onGattFailed: " + err);
			if (getCurrentState().getName().equals("CheckReadyState")) 
			{
				sendMessage(obtainMessage(MSG_RESET));
			}
			mListener.onFailed(err);
		}
		
		@Override
		public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
			gLogger.d(TAG, "onGattServicesDiscovered");
		}
		
		@Override
		public void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			gLogger.d(TAG, "onGattMtuChanged: " + mtu);
			mListener.onMtuChanged(mtu);
		}
		
		@Override
		public void onGattNotificationStateChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, boolean enabled, int status) {
			gLogger.d(TAG, "onGattNotificationStateChanged");

		}
		
		@Override
		public void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			gLogger.d(TAG, "onGattCharacteristicChanged");
			mListener.onDataReceived(characteristic.getValue());
		}

		@Override
		public void onGattWaitingReady() {
			gLogger.d(TAG, "onGattWaitingReady");
			mListener.onWaitingConnectable();
		}

		@Override
		public void onGattReadyToReconnect(String newLinkAddr) {
			gLogger.d(TAG, "onGattReadyToReconnect");
			// update addr
			mLinkParam.updateLinkAddress(newLinkAddr);
			sendMessage(obtainMessage(MSG_CONNECT));
		}
	};
	
    // init state machine
	public LorvevelStateMachine(String name, AbstractPhysical physical, LorvevelStateListener listener){
		super(name);
		mPhysical = physical;
		mListener = listener;
		
		// States are added flat, with no parent, and every processMessage returns true.
		// DisconnectedState is the starting state.
		addState(mDisconnectedState,null);
    	addState(mConnectingState, null);
    	addState(mConnectedState, null);
    	addState(mInitializingState, null);
    	addState(mDisconnectingState, null);
    	addState(mCheckReadyState, null);
    	setInitialState(mDisconnectedState);
    	
    	// Only one listener is registered, keyed by TAG. A physical that is neither controller
    	// gets none, so none of its events reach this machine.
    	if (SppController.class.isInstance(physical))
    	{
			((SppController)physical).addSppStateListener(TAG, mSppListener);
    	}
    	else
    	{
    		if (GattController.class.isInstance(physical))
    		{
    			((GattController)physical).addGattStateListener(TAG, mGattListener);
    		}
    	}
		// Started last, after the states and the link listener are in place.
		start();
	}
	
	public boolean connect(LinkParam linkParam){
		gLogger.d(TAG, "connect()");
		
		// record linkParam
		mLinkParam = linkParam;
		// Returns true in every case; whether the connection succeeds is reported later through
		// the listener.
		sendMessage(MSG_CONNECT);

		return true;
	}
	
	public boolean init(){
		gLogger.d(TAG, "init()");
		sendMessage(MSG_INITIALIZE);

		return true;
	}
	
	public boolean disconnect(){
		gLogger.d(TAG, "disconnect()");
		sendMessage(obtainMessage(MSG_DISCONNECT));
		return true;
	}
	
	public boolean reconnect() {
		gLogger.d(TAG, "reconnect()");
		// Acted on only in DisconnectedState; every other state sends MSG_CHECK_READY to its
		// default branch.
		sendMessage(MSG_CHECK_READY);
		return true;
	}
	
	public boolean send(byte[] packet){
		gLogger.d(TAG, "send()");
		// Built directly rather than through obtainMessage, with obj holding the caller's array,
		// which is not copied here.
		Message message = new Message();
		message.what = MSG_SEND_DATA;
		message.obj = packet;
		sendMessage(message);
		gLogger.d(TAG, "send() done");
		return true;
	}
	
	public boolean isConnected(){
		return mIsConnected;
	}
	
	/**
	 * Releases only the physical layer; it posts no message and does not stop the state machine.
	 */
	public void destroy() {
		gLogger.d(TAG, "destroy()");

		if (mPhysical != null) {
			mPhysical.destroy();
		}

		gLogger.d(TAG, "destroy() done");
	}
}
