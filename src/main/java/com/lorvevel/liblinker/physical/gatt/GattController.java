/*
 * Drives one Bluetooth LE GATT link as a physical layer, running every GATT operation through a
 * serial task queue so only one request is outstanding at a time. A public call such as open(),
 * init() or writeCharacteristic() turns into a GattTask that addTask() queues, and execTask()
 * starts it together with a GattTimeoutTask timer. The matching callback in mGattCallback then
 * posts runNextTask() to the main thread, or the timer fires and moves on instead. closeGatt()
 * resets the whole flow by dropping the timers, the GATT handle, the running task and the queue. A
 * separate LE scan (startCheckConnectable/stopCheckConnectable) watches for the target device and
 * tells listeners when it may be reconnected.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvevel.liblinker.constant.UuidTable;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GattController extends AbstractPhysical {
	private static final String TAG = "LorvevelGATT";
	Context mContext;
	/**
	 * Guards the task queue hand-off, the task timers, mRunningTask and the scan flag and timers,
	 * because they are touched from caller threads, Timer threads, the main looper and the
	 * Bluetooth callback thread.
	 */
	private Object mFlowLock = new Object();

	/**
	 * Callbacks post runNextTask() here, so the next GATT request starts on the main thread after
	 * the current callback has returned rather than from inside it.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private GattListenerMgr mGattListenerMgr = new GattListenerMgr();

	/**
	 * Pending tasks in arrival order; only runNextTask() takes from it, and closeGatt() empties
	 * it.
	 */
	private ConcurrentLinkedQueue<GattTask> mTaskQueue = new ConcurrentLinkedQueue<>();
	/**
	 * The task whose completion callback or timeout is awaited; null means the queue is idle, and
	 * addTask() then starts work at once.
	 */
	private GattTask mRunningTask = null;
	private Timer mTaskTimer = null;
	private TimerTask mTaskTimerTask = null;

	BluetoothManager mBluetoothManager;
	BluetoothAdapter mBluetoothAdapter;

	BluetoothGatt mGatt;
	GattLinkParam mGattLinkParam;

	/**
	 * Volatile because it is written by GATT callbacks and read by callers on other threads; every
	 * queued operation except connect checks it first.
	 */
	volatile boolean mIsConnected = false;
	volatile boolean mIsScaning = false; // LE scan is in progress
	private Timer mScanTimer = null;
	private TimerTask mScanTimerTask = null;
	/**
	 * How long one LE scan may run before ScanTimeoutTask gives up; setReconnectParam() replaces
	 * it.
	 */
	private int TIMEOUT_MS_OF_BLE_SCAN = 240000;

	/**
	 * Wait between spotting the target in a scan and reporting it ready to reconnect.
	 */
	private int DELAY_MS_TO_NOTIFY_CONNECTABLE = 2000;

	/**
	 * Filled in by GattInitThread from the service and UUIDs in mGattLinkParam; write() sends
	 * through mTxCharacteristic and notifications are enabled on mRxCharacteristic.
	 */
	BluetoothGattCharacteristic mTxCharacteristic = null;
	BluetoothGattCharacteristic mRxCharacteristic = null;

	public GattController(Context ctx) {
		mContext = ctx;
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	/**
	 * Adopts a GATT handle that already exists; the connected flag is taken from the system's
	 * current GATT state for its device instead of waiting for a connection callback.
	 */
	public GattController(Context ctx, BluetoothGatt bluetoothGatt) {
		mContext = ctx;
		mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mGatt = bluetoothGatt;
		if (mBluetoothManager.getConnectionState(mGatt.getDevice(), BluetoothProfile.GATT) == BluetoothGatt.STATE_CONNECTED) {
			mIsConnected = true;
		}
	}

	public void addGattStateListener(String name, GattListener aListener) {
		mGattListenerMgr.addListener(name, aListener);
	}

	public void removeGattStateListener(String name) {
		mGattListenerMgr.removeListener(name);
	}

	/**
	 * Only queues the connect; a 0 return means the request was accepted, and the outcome arrives
	 * later through onGattConnected or onGattFailed. A null parameter, a missing adapter or a null
	 * address returns 3001.
	 */
	@Override
	public int open(LinkParam linkParam) {
		gLogger.d(TAG, "open()");
		if (linkParam == null) {
			gLogger.e(TAG, "linkParam is invalid");
			return 3001;
		}
		mGattLinkParam = (GattLinkParam) linkParam;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String bdAddr = mGattLinkParam.getLinkAddress();
		if (mBluetoothAdapter == null || bdAddr == null) {
			gLogger.e(TAG, "BluetoothAdapter not initialized or invalid parameter.");
			return 3001;
		}

		// A stale handle that is not connected is torn down first, and closeGatt() also drops any
		// queued tasks left from the earlier link.
		if (mGatt != null) {
			if (isOpened()) {
				gLogger.d(TAG, bdAddr + " is already connected!");
				return 3003;
			} else {
				closeGatt(); // reset status
			}
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bdAddr);
		if (device == null) {
			gLogger.e(TAG, "Device not found.  Unable to connect.");
			return 3001;
		}

		// A connect that gets no callback within 10000 ms is ended by GattTimeoutTask, which
		// reports failure and closes the handle.
		GattTask task = GattTask.createConnectTask(device);
		task.setTimeoutMs(10000);
		addTask(task);
		return 0;
	}

	/**
	 * Queues the setup sequence in a fixed order: service discovery, then an optional priority
	 * change, then MTU, then TX/RX setup. Because the queue runs one task at a time,
	 * INITIALIZE_TXRX only starts after discovery has completed and getServices() holds the
	 * discovered list.
	 */
	@Override
	public int init() {
		gLogger.d(TAG, "init()");
		if (!isOpened()) {
			gLogger.d(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
			return 3002;
		}
		discoverServices();
		// A priority of zero or below skips the priority request entirely.
		if (mGattLinkParam.getConnPriority() > 0) {
			setConnectionPriority(mGattLinkParam.getConnPriority());
		}
		setMtu(mGattLinkParam.getMtu());
		addTask(GattTask.createInitTxRxTask(mGatt, mGattLinkParam));
		return 0;
	}

	/**
	 * When not connected the handle is still closed so the state is reset, but 3002 is returned
	 * and no disconnect task is queued.
	 */
	@Override
	public int close() {
		gLogger.d(TAG, "close()");
		if (!isOpened()) {
			gLogger.d(TAG, (mGattLinkParam != null ? mGattLinkParam.getLinkAddress() : null) + " is not connected!");
			closeGatt();
			return 3002;
		}

		addTask(GattTask.createDisconnectTask(mGatt));
		return 0;
	}

	/**
	 * Listeners are cleared and the scan stopped before close(), which may only queue a disconnect
	 * whose callback arrives later.
	 */
	@Override
	public void destroy() {
		gLogger.d(TAG, "destroy()");
		mGattListenerMgr.clearListener();
		stopCheckConnectable();
		close();
	}

	@Override
	public boolean isOpened() {
		return mIsConnected;
	}

	@Override
	public int write(byte[] data) {
		return writeCharacteristic(mTxCharacteristic, data);
	}

	/**
	 * The flag is set at once under the lock so a second call does nothing, while the scan itself
	 * starts on the main looper 100 ms later.
	 */
	@Override
	public void startCheckConnectable() {
		synchronized (mFlowLock) {
			if (!mIsScaning) {
				mIsScaning = true;
				gLogger.d(TAG, "TIMEOUT_MS_OF_BLE_SCAN = " + TIMEOUT_MS_OF_BLE_SCAN);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						synchronized (mFlowLock) {
							// stopCheckConnectable() may run during the 100 ms delay; it clears
							// the flag, and this check then stops the scan from starting.
							if (!mIsScaning) {
								return;
							}
							gLogger.d(TAG, "startLeScan");
							try {
								mBluetoothAdapter.startLeScan(mLeScanCallback);
								mScanTimer = new Timer();
								mScanTimerTask = new ScanTimeoutTask();
								// The timeout timer is armed only after startLeScan() returns, so
								// a throwing start leaves no timer behind, though the flag stays
								// set.
								mScanTimer.schedule(mScanTimerTask, TIMEOUT_MS_OF_BLE_SCAN);
								mGattListenerMgr.onGattWaitingReady();
							} catch (Exception e) {
								gLogger.e(e);
							}
						}
					}
				}, 100);
			}
		}
	}

	/**
	 * Everything is cancelled only while a scan is flagged, so repeated calls are harmless; it is
	 * called from the scan match, from the timeout task and before every connect.
	 */
	@Override
	public void stopCheckConnectable() {
		synchronized (mFlowLock) {
			try {
				if (mIsScaning) {
					gLogger.d(TAG, "stopLeScan");
					mIsScaning = false;
					if (mScanTimer != null) {
						mScanTimer.cancel();
						mScanTimer = null;
					}
					if (mScanTimerTask != null) {
						mScanTimerTask.cancel();
						mScanTimerTask = null;
					}
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			} catch (Exception e) {
				gLogger.e(e);
			}
		}
	}

	/**
	 * The scan timeout becomes the product of the two counts; for example periodMS 5000 and
	 * maxLoopCount 48 give 240000 ms. The values are used by the next startCheckConnectable() and
	 * onLeScan().
	 */
	@Override
	public void setReconnectParam(final int periodMS, final int maxLoopCount, final int reconnectDelayMS) {
		gLogger.d(TAG, "setReconnectParam: periodMS= " + periodMS + ", maxLoopCount= " + maxLoopCount + ", reconnectDelayMS" + reconnectDelayMS);
		TIMEOUT_MS_OF_BLE_SCAN = periodMS * maxLoopCount;
		DELAY_MS_TO_NOTIFY_CONNECTABLE = reconnectDelayMS;
	}

	/**
	 * Runs on a Timer thread when the running task gets no callback in time; it takes the flow
	 * lock so it cannot race runNextTask() or closeGatt().
	 */
	class GattTimeoutTask extends TimerTask {
		@Override
		public void run() {
			synchronized (mFlowLock) {
				if (mRunningTask != null) {
					// A timed-out connect ends the link: failure is reported and closeGatt()
					// clears the queue, so nothing further runs.
					if (mRunningTask.getType() == GattTask.TaskType.CONNECT) {
						mGattListenerMgr.onGattFailed(mRunningTask.getGatt(), mRunningTask.getType().toString(),
								3001);
						closeGatt();
						return;
					} else {
						// Any other timed-out task is reported and then skipped, and the queue
						// goes on with the next task.
						mGattListenerMgr.onGattTaskTimeout(mRunningTask.getGatt(), mRunningTask.getType().toString(),
								mRunningTask.getTimeoutMs());
					}
				}
				runNextTask();
			}
		}
	}

	/**
	 * Stops the scan before reporting, so the failure event arrives with no scan still active.
	 */
	class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			stopCheckConnectable();
			mGattListenerMgr.onGattFailed(null, "SCAN", 3001);
		}
	}

	/**
	 * Looks up the TX and RX characteristics and asks for notifications on RX away from the
	 * callback thread. On success the task completes through onDescriptorWrite; on failure this
	 * thread advances the queue itself.
	 */
	class GattInitThread extends Thread {
		final List<BluetoothGattService> mGattServices;

		public GattInitThread(List<BluetoothGattService> gattServices) {
			mGattServices = gattServices;
		}

		@Override
		public void run() {
			gLogger.d(TAG, "GattInitThread is running");
			boolean ret = isTxRxCharcFound(mGattServices);
			if (ret) {

				// RX must support notify, because incoming data arrives only through
				// onCharacteristicChanged.
				int properties = mRxCharacteristic.getProperties();
				if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
					gLogger.e(TAG, "Cannot find PROPERTY_NOTIFY");
					ret = false;
				} else {
					// When the descriptor write is accepted, onDescriptorWrite sees an
					// INITIALIZE_TXRX task, reports TX/RX as initialized and moves the queue on.
					doSetNotification(new NotificationParam(mGatt, mRxCharacteristic, true));
				}

				if (!ret) {
					gLogger.e(TAG, "failed in setNotification");
					mGattListenerMgr.onGattFailed(mGatt, null, 3010);
				}
			} else {
				gLogger.e(TAG, "failed in isTxRxCharcFound");
				mGattListenerMgr.onGattFailed(mGatt, null, 3010);
				// Missing characteristics close the link, while a notify problem only reports 3010
				// and keeps the connection.
				closeGatt();
			}

			// On failure no descriptor callback will come, so the queue is advanced here; after
			// closeGatt() that only finds an empty queue.
			if (!ret) {
				mMainHandler.post(new Runnable() {
					public void run() {
						runNextTask();
					}
				});
			}
		}

		/**
		 * Scans only the service whose UUID matches the link parameters; if the UUID appears on
		 * several services, a later match overwrites the earlier one.
		 */
		private boolean isTxRxCharcFound(List<BluetoothGattService> gattServices) {
			boolean isTxCharcFound = false;
			boolean isRxCharcFound = false;

			for (BluetoothGattService gattService : gattServices) {
				if (gattService.getUuid().equals(mGattLinkParam.getServiceUUID())) {
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						UUID uuid = gattCharacteristic.getUuid();
						if (uuid.equals(mGattLinkParam.getTxUUID())) {
							gLogger.d(TAG, "Tx Characteristic found");
							isTxCharcFound = true;
							mTxCharacteristic = gattCharacteristic;
						} else if (uuid.equals(mGattLinkParam.getRxUUID())) {
							gLogger.d(TAG, "Rx Characteristic found");
							isRxCharcFound = true;
							mRxCharacteristic = gattCharacteristic;
						}
					}
				}
			}

			// Both must be found; one of them alone counts as failure even though the matching
			// field has already been set.
			return isTxCharcFound && isRxCharcFound;
		}
	}

	/**
	 * Every handler below first drops events whose device address differs, ignoring case, from the
	 * configured link address. On a failing status it retries the running task or else reports and
	 * closes, and on success it posts runNextTask() when the running task is the one the event
	 * completes.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Last reported state, used to drop a repeated connected or disconnected event with a
		// success status.
		private int currentState = BluetoothProfile.STATE_DISCONNECTED;

		@Override
		public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			String bdAddr = gatt.getDevice().getAddress();
			if (!bdAddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
				gLogger.d(TAG, "skip! target BDA: " + mGattLinkParam.getLinkAddress());
				return;
			}

			String devName = gatt.getDevice().getName();
			gLogger.d(TAG, devName + "(" + bdAddr + "): onConnectionStateChange, status = " + status + ", newState = " + newState);

			// Any failing status marks the link down first, so a retry or closeGatt() does not see
			// it as still connected.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				gLogger.d(TAG, "status is not GATT_SUCCESS");

				currentState = newState;
				mIsConnected = false;
				// A retry re-runs the same task, for a connect a fresh connectGatt(); once retries
				// are used up the failure is reported and the link closed, and a disconnect event
				// is sent only if the new state is disconnected.
				if (!runTaskRetry()) {
					gLogger.d(TAG, "failed to retry");
					if (mRunningTask != null) {
						mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
					}
					closeGatt();
					if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						mGattListenerMgr.onGattDisconnected(gatt);
					}
				} else {
					gLogger.d(TAG, "retry");
				}
				return;
			}

			if (currentState == newState) {
				gLogger.d(TAG, "currentState == newState");
				return;
			}

			currentState = newState;
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				gLogger.d(TAG, "new State is STATE_DISCONNECTED");
				mIsConnected = false;
				closeGatt();
				mGattListenerMgr.onGattDisconnected(gatt);
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				gLogger.d(TAG, "new State is STATE_CONNECTED");
				mIsConnected = true;
				mGattListenerMgr.onGattConnected(gatt);

				// With a connect task running, its success ends here and the next queued task
				// starts.
				if (mRunningTask != null) {
					mMainHandler.post(new Runnable() {
						public void run() {
							runNextTask();
						}
					});
				}
			}
		}

		@Override
		public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			String bdAddr = gatt.getDevice().getAddress();
			if (!bdAddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
				return;
			}

			String devName = gatt.getDevice().getName();
			gLogger.d(TAG, devName + "(" + bdAddr + "): onServicesDiscovered, status = " + status);

			// A failed discovery that cannot be retried closes the link; the failure reaches
			// listeners only while a task is running.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (!runTaskRetry()) {
					if (mRunningTask != null) {
						mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
					}
					closeGatt();
				}
				return;
			}

			mGattListenerMgr.onGattServicesDiscovered(gatt, status);

			// The queue advances only for a discovery task, so a discovery event from elsewhere
			// does not end an unrelated task.
			if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.DISCOVER_SERVICES) {
				mMainHandler.post(new Runnable() {
					public void run() {
						runNextTask();
					}
				});
			}
		}

		// Notifications are passed straight to listeners; they never take part in the task queue.
		@Override
		public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			String bdAddr = gatt.getDevice().getAddress();
			if (!bdAddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
				return;
			}

			String devName = gatt.getDevice().getName();
			gLogger.d(TAG, devName + "(" + bdAddr + "): onCharacteristicChanged, characteristic UUID = " + characteristic.getUuid().toString());
			gLogger.d(TAG, "data: " + Converter.byte2HexStr(characteristic.getValue()));
			mGattListenerMgr.onGattCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public synchronized void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			String bdAddr = gatt.getDevice().getAddress();
			if (!bdAddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
				return;
			}

			String devName = gatt.getDevice().getName();
			gLogger.d(TAG, devName + "(" + bdAddr + "): onMtuChanged, status = " + status + ", mtu = " + mtu);

			// Same failure rule as discovery; on success the MTU is reported and only a SET_MTU
			// task is completed.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (!runTaskRetry()) {
					if (mRunningTask != null) {
						mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
					}
					closeGatt();
				}
				return;
			}

			mGattListenerMgr.onGattMtuChanged(gatt, mtu, status);

			if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.SET_MTU) {
				mMainHandler.post(new Runnable() {
					public void run() {
						runNextTask();
					}
				});
			}
		}

		@Override
		public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			String bdAddr = gatt.getDevice().getAddress();
			if (!bdAddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
				return;
			}

			String devName = gatt.getDevice().getName();
			gLogger.d(TAG, devName + "(" + bdAddr + "): onCharacteristicRead, status = " + status + ", characteristic UUID = "
					+ characteristic.getUuid().toString());

			// Here the handle is closed before reporting, and closeGatt() sets mRunningTask to
			// null, so the failure report after it is skipped.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (!runTaskRetry()) {
					closeGatt();
					if (mRunningTask != null) {
						mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
					}
				}
				return;
			}

			if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.READ_CHARACTERISTIC) {
				mMainHandler.post(new Runnable() {
					public void run() {
						runNextTask();
					}
				});
			}
		}

		@Override
		public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			String bdAddr = gatt.getDevice().getAddress();
			if (!bdAddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
				return;
			}

			String devName = gatt.getDevice().getName();
			gLogger.d(TAG, devName + "(" + bdAddr + "): onCharacteristicWrite, status = " + status + ", characteristic UUID = "
					+ characteristic.getUuid().toString());

			// Writes follow the same order: closeGatt() first, which leaves the later onGattFailed
			// check with no running task.
			if (status != BluetoothGatt.GATT_SUCCESS) {

				if (!runTaskRetry()) {
					closeGatt();
					if (mRunningTask != null) {
						mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
					}
				}

				return;
			}

			if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.WRITE_CHARACTERISTIC) {
				mMainHandler.post(new Runnable() {
					public void run() {
						runNextTask();
					}
				});
			}
		}

		@Override
		public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			String bdAddr = gatt.getDevice().getAddress();
			if (!bdAddr.equalsIgnoreCase(mGattLinkParam.getLinkAddress())) {
				return;
			}

			String devName = gatt.getDevice().getName();
			gLogger.d(TAG, devName + "(" + bdAddr + "): onDescriptorWrite, status = " + status + ", descriptor UUID = "
					+ descriptor.getUuid().toString());

			// A length error from the descriptor write is handled like success, so the task still
			// completes below.
			if (status != BluetoothGatt.GATT_SUCCESS && status != BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
				if (!runTaskRetry()) {
					if (mRunningTask != null) {
						mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
					}
					closeGatt();
				}
				return;
			}

			// Any descriptor completion ends the running task, whatever its type; INITIALIZE_TXRX
			// is reported as TX/RX ready, any other type through its notification parameters.
			if (mRunningTask != null) {
				if (mRunningTask.getType() == GattTask.TaskType.INITIALIZE_TXRX) {
					mGattListenerMgr.onGattTxRxInitialized(gatt);
				} else {
					mGattListenerMgr.onGattNotificationStateChanged(gatt, mRunningTask.getNotificationParam().getTargetCharacteristic(),
							mRunningTask.getNotificationParam().getTargetState(), status);
				}

				mMainHandler.post(new Runnable() {
					public void run() {
						runNextTask();
					}
				});
			}
		}

	};

	/**
	 * Each scan result is logged; a match stops the scan at once and reports the device after the
	 * configured delay.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

			if (device.getName() == null) {
				gLogger.d(TAG, "Scanned LE Device: Unknown device, " + device.getAddress());
			} else {
				gLogger.d(TAG, "Scanned LE Device: " + device.getName() + ", " + device.getAddress());
			}

			// A device matches by an exact, case-sensitive address string or by a scan record
			// whose bytes equal the stored one.
			if (device.getAddress().equals(mGattLinkParam.getLinkAddress()) || Arrays.equals(scanRecord, mGattLinkParam.getScanRecord())) {
				stopCheckConnectable();
				gLogger.d(TAG, "target bdAddr= " + device.getAddress());
				gLogger.d(TAG, "DELAY_MS_TO_NOTIFY_CONNECTABLE = " + DELAY_MS_TO_NOTIFY_CONNECTABLE);
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					public void run() {
						mGattListenerMgr.onGattReadyToReconnect(device.getAddress());
					}
				}, DELAY_MS_TO_NOTIFY_CONNECTABLE);
			}
		}
	};

	/**
	 * Queueing and the idle check share one lock, so two callers cannot both find the queue idle
	 * and start two tasks.
	 */
	private void addTask(GattTask aTask) {
		synchronized (mFlowLock) {
			mTaskQueue.offer(aTask);
			if (mRunningTask == null) {
				runNextTask();
			}
		}
	}

	/**
	 * Cancels the previous task's timer before taking the next, so a late timeout cannot fire
	 * against the new task.
	 */
	private void runNextTask() {
		gLogger.d(TAG, "runNextTask()");
		synchronized (mFlowLock) {
			if (mTaskTimer != null) {
				mTaskTimer.cancel();
				mTaskTimer = null;
			}
			if (mTaskTimerTask != null) {
				mTaskTimerTask.cancel();
				mTaskTimerTask = null;
			}

			// An empty queue leaves mRunningTask null, which addTask() reads as idle.
			mRunningTask = mTaskQueue.poll();

			if (mRunningTask == null) {
				gLogger.d(TAG, "TaskQueue is empty!");
				return;
			}

			// A task that fails to start is reported with timeout -1 but stays running; its timer,
			// already armed by execTask(), later moves the queue on.
			if (!execTask(mRunningTask)) {
				gLogger.e(TAG, "Failed in execTask: " + mRunningTask.getType().name());
				mGattListenerMgr.onGattTaskTimeout(mGatt, mRunningTask.getType().toString(), -1);
			}
		}
	}

	/**
	 * Re-runs the running task while its retry count has not reached the maximum; otherwise it
	 * cancels the timer and returns false, leaving the caller to report and close.
	 */
	private boolean runTaskRetry() {
		synchronized (mFlowLock) {
			// With a maximum of 2 the count goes 0 to 1 and 1 to 2 across two retries, and the
			// third failure finds 2 equal to 2 and gives up.
			if (mRunningTask != null && mRunningTask.getRetryCount() != mRunningTask.getMaxRetryCount()) {
				mRunningTask.setRetryCount(mRunningTask.getRetryCount() + 1);
				gLogger.d(TAG, mRunningTask.getType().name() + " retry count= " + mRunningTask.getRetryCount());
				return execTask(mRunningTask);
			} else {
				if (mTaskTimer != null) {
					mTaskTimer.cancel();
					mTaskTimer = null;
				}
				if (mTaskTimerTask != null) {
					mTaskTimerTask.cancel();
					mTaskTimerTask = null;
				}
			}
		}
		return false;
	}

	/**
	 * Every start, including a retry, replaces the timeout timer with a fresh one for this task's
	 * timeout, so the time limit counts from the latest attempt.
	 */
	private boolean execTask(GattTask aTask) {
		boolean ret = false;

		try {
			gLogger.d(TAG, "execTask: " + aTask.getType().name());
			/* cancel current timeout timer */
			if (mTaskTimer != null) {
				mTaskTimer.cancel();
				mTaskTimer = null;
			}
			if (mTaskTimerTask != null) {
				mTaskTimerTask.cancel();
				mTaskTimerTask = null;
			}

			mTaskTimer = new Timer();
			mTaskTimerTask = new GattTimeoutTask();
			mTaskTimer.schedule(mTaskTimerTask, aTask.getTimeoutMs());

			// A type not listed here does nothing and returns false, leaving the armed timer to
			// move the queue on.
			switch (aTask.getType()) {
			case CONNECT: {
				ret = (this.doConnect(aTask.getConnectParam()) == 0) ? true : false;
				break;
			}
			case INITIALIZE_TXRX: {
				ret = (this.doInitializeTxRx(aTask.getGatt(), aTask.getGattLinkParam()) == 0) ? true : false;
				break;
			}
			case DISCONNECT: {
				ret = (this.doDisconnect(aTask.getGatt()) == 0) ? true : false;
				break;
			}
			case DISCOVER_SERVICES: {
				ret = (this.doDiscoverServices() == 0) ? true : false;
				break;
			}
			case SET_MTU: {
				ret = this.doSetMTU(aTask.getMtuParam());
				break;
			}
			case SET_CONNECTION_PRIORITY: {
				ret = this.doSetConnectionPriority(aTask.getConnectionPriorityParam());
				break;
			}
			case SET_NOTIFICATION: {
				ret = this.doSetNotification(aTask.getNotificationParam());
				break;
			}
			case WRITE_CHARACTERISTIC: {
				ret = this.doWriteCharacteristic(aTask.getWriteCharacteristicParam());
				break;
			}
			case READ_CHARACTERISTIC: {
				ret = this.doReadCharacteristic(aTask.getReadCharacteristicParam());
				break;
			}
			case WRITE_DESCRIPTOR: {
				ret = this.doWriteDescriptor(aTask.getWriteDescriptorParam());
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			// A throwing request is reported with 3021 and the link is closed, which also clears
			// the queue.
			gLogger.e(e);
			mGattListenerMgr.onGattFailed(mGatt, aTask.getType().name(), 3021);
			closeGatt();
		}
		return ret;
	}

	/**
	 * The scan is stopped and any previous handle closed before connecting, so only one GATT
	 * client exists for this controller.
	 */
	private int doConnect(ConnectParam aParam) {
		gLogger.d(TAG, "Trying to connect gatt: " + aParam.getTargetBtDevice().getAddress());
		// reset status
		stopCheckConnectable();

		if (mGatt != null) {
			mGatt.close();
		}
		// Direct connection over the LE transport; the result arrives in onConnectionStateChange,
		// which ends the task.
		mGatt = aParam.getTargetBtDevice().connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);

		if (mGatt == null) {
			gLogger.e(TAG, "connectGatt return null");
			return 3001;
		}

		return 0;
	}

	/**
	 * Always returns 0; the outcome of the setup comes from GattInitThread and the descriptor
	 * callback. It reads mGatt's services rather than those of the handle it was given.
	 */
	private int doInitializeTxRx(BluetoothGatt gatt, GattLinkParam aGattLinkParam) {
		gLogger.d(TAG, "doInitializeTxRx()");
		if (gatt != null) {
			gLogger.d(TAG, "BDA: " + gatt.getDevice().getAddress());
			GattInitThread thread = new GattInitThread(mGatt.getServices());
			thread.start();
		}
		return 0;
	}

	private int doDisconnect(BluetoothGatt gatt) {
		if (gatt != null) {
			gLogger.d(TAG, "Trying to disconnect gatt: " + gatt.getDevice().getAddress());
			gatt.disconnect();
		}
		return 0;
	}

	/**
	 * Resets everything the flow owns: timers, the handle, the running task and all queued tasks.
	 * Callers must re-open to continue.
	 */
	private void closeGatt() {
		gLogger.d(TAG, "closeGatt()");
		synchronized (mFlowLock) {
			if (mTaskTimer != null) {
				mTaskTimer.cancel();
				mTaskTimer = null;
			}
			if (mTaskTimerTask != null) {
				mTaskTimerTask.cancel();
				mTaskTimerTask = null;
			}
			if (mGatt != null) {
				mGatt.disconnect();
				mGatt.close();
				mGatt = null;
			}
			mRunningTask = null;
			mTaskQueue.clear();
		}
	}

	/**
	 * Returns 0 when discovery was started, 3002 without a connected handle, and 3011 when the
	 * request was refused.
	 */
	private int doDiscoverServices() {
		gLogger.d(TAG, "doDiscoverServices()");
		if (mGatt == null) {
			gLogger.e(TAG, "gatt is null");
			return 3002;
		}

		if (!isOpened()) {
			gLogger.e(TAG, "gatt is not connected");
			return 3002;
		}

		gLogger.d(TAG, "discoverServices: " + mGatt.getDevice().getAddress());
		boolean ret = mGatt.discoverServices();
		return (ret) ? 0 : 3011;
	}

	/**
	 * The result of requestMtu() is not checked; the task ends only through onMtuChanged or its
	 * timeout.
	 */
	private boolean doSetMTU(MtuParam aParam) {
		gLogger.d(TAG, "doSetMTU()");
		if (!isOpened()) {
			gLogger.e(TAG, "GATT is not connected");
			return false;
		}
		mGatt.requestMtu(aParam.getTargetMTU());
		return true;
	}

	private boolean doSetConnectionPriority(ConnectionPriorityParam aParam) {
		gLogger.d(TAG, "doSetConnectionPriority()");
		if (!isOpened()) {
			gLogger.e(TAG, "GATT is not connected");
			return false;
		}
		mGatt.requestConnectionPriority(aParam.getTargetConnectionPriority());
		// no callback is awaited for the priority request, so go on with the next task
		mMainHandler.post(new Runnable() {
			public void run() {
				runNextTask();
			}
		});

		return true;
	}

	/**
	 * Turns notifications on or off locally and then writes the matching client configuration
	 * descriptor; the task ends in onDescriptorWrite.
	 */
	private boolean doSetNotification(NotificationParam aParam) {
		gLogger.d(TAG, "doSetNotification()");
		if (!isOpened()) {
			gLogger.e(TAG, "GATT is not connected");
			return false;
		}
		if (!mGatt.setCharacteristicNotification(aParam.getTargetCharacteristic(), aParam.getTargetState())) {
			gLogger.e(TAG, "setCharacteristicNotification return false");
			return false;
		}

		BluetoothGattDescriptor desc = aParam.getTargetCharacteristic().getDescriptor(UuidTable.SPEC_GATT_DESCRIPTOR_UUID);
		if (desc == null) {
			gLogger.e(TAG, "getDescriptor return null");
			return false;
		}

		desc.setValue(aParam.getTargetState() ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		BluetoothGattCharacteristic parentCharacteristic = desc.getCharacteristic();
		// The parent characteristic's write type is switched to default for the descriptor write
		// and restored only after the write was accepted.
		int originalWriteType = parentCharacteristic.getWriteType();
		parentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

		if (!mGatt.writeDescriptor(desc)) {
			gLogger.e(TAG, "writeDescriptor return false");
			return false;
		}
		parentCharacteristic.setWriteType(originalWriteType);

		return true;
	}

	/**
	 * The data is stored in the characteristic object before writing; the task completes in
	 * onCharacteristicWrite.
	 */
	private boolean doWriteCharacteristic(WriteCharacteristicParam aParam) {
		gLogger.d(TAG, "doWriteCharacteristic()");
		if (!isOpened()) {
			gLogger.e(TAG, "GATT is not connected");
			return false;
		}

		BluetoothGattCharacteristic characteristic = aParam.getTargetCharacteristic();

		if (!characteristic.setValue(aParam.getTargetData())) {
			gLogger.e(TAG, "characteristic.setValue return false");
			return false;
		}
		gLogger.d(TAG, "data= " + Converter.byte2HexStr(aParam.getTargetData()));

		return mGatt.writeCharacteristic(characteristic);
	}

	private boolean doReadCharacteristic(ReadCharacteristicParam aParam) {
		gLogger.d(TAG, "doReadCharacteristic()");
		if (!isOpened()) {
			gLogger.e(TAG, "GATT is not connected");
			return false;
		}

		BluetoothGattCharacteristic characteristic = aParam.getTargetCharacteristic();

		return mGatt.readCharacteristic(characteristic);
	}

	/**
	 * Writes the chosen descriptor with the same write-type switch as notifications, and also
	 * writes the parent characteristic; only the characteristic write's result is returned.
	 */
	private boolean doWriteDescriptor(WriteDescriptorParam aParam) {
		gLogger.d(TAG, "doWriteDescriptor()");
		if (!isOpened()) {
			gLogger.e(TAG, "GATT is not connected");
			return false;
		}

		BluetoothGattDescriptor desc = aParam.getTargetCharacteristic().getDescriptor(aParam.getTargetUuid());
		if (desc == null) {
			gLogger.e(TAG, "getDescriptor return null");
			return false;
		}

		desc.setValue(aParam.getTargetValue());
		BluetoothGattCharacteristic parentCharacteristic = desc.getCharacteristic();
		int originalWriteType = parentCharacteristic.getWriteType();
		parentCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		if (!mGatt.writeDescriptor(desc)) {
			gLogger.e(TAG, "writeDescriptor return false");
			return false;
		}
		parentCharacteristic.setWriteType(originalWriteType);

		return mGatt.writeCharacteristic(aParam.getTargetCharacteristic());
	}

	/**
	 * Checks the notify property before queueing, so a characteristic that cannot notify never
	 * reaches the queue; true only means the task was queued.
	 */
	public synchronized boolean setNotification(BluetoothGattCharacteristic characteristic, boolean isEnabled) {
		gLogger.d(TAG, "setNotification(), charUUID= " + characteristic.getUuid().toString() + ", isEnabled=" + isEnabled);
		if (!isOpened()) {
			gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
			return false;
		}

		final int properties = characteristic.getProperties();
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
			gLogger.e(TAG, "Cannot find PROPERTY_NOTIFY");
			return false;
		}

		addTask(GattTask.createSetNotificationTask(mGatt, characteristic, isEnabled));
		return true;
	}

	/**
	 * Like the other public request methods, this returns false when not connected and otherwise
	 * only queues the task; the result arrives through listener callbacks.
	 */
	public synchronized boolean setMtu(int mtu) {
		gLogger.d(TAG, "setMtu(), mtu= " + mtu);
		if (!isOpened()) {
			gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
			return false;
		}

		addTask(GattTask.createSetMtuTask(mGatt, mtu));
		return true;
	}

	public synchronized boolean setConnectionPriority(int priority) {
		gLogger.d(TAG, "setConnectionPriority(), priority= " + priority);
		if (!isOpened()) {
			gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
			return false;
		}

		addTask(GattTask.createSetConnectionPriorityTask(mGatt, priority));
		return true;
	}

	public synchronized boolean discoverServices() {
		gLogger.d(TAG, "discoverServices()");
		if (!isOpened()) {
			gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
			return false;
		}

		addTask(GattTask.createDiscoverServiceTask(mGatt));
		return true;
	}

	public synchronized boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
		gLogger.d(TAG, "readCharacteristic()");
		if (!isOpened()) {
			gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
			return false;
		}

		addTask(GattTask.createReadCharacteristicTask(mGatt, characteristic));
		return true;
	}

	/**
	 * Returns 0 once queued and 3002 when not connected, matching the int codes of the physical
	 * layer; write() forwards here with the TX characteristic.
	 */
	public synchronized int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
		gLogger.d(TAG, "writeCharacteristic()");
		if (!isOpened()) {
			gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
			return 3002;
		}

		addTask(GattTask.createWriteCharacteristicTask(mGatt, characteristic, data));
		return 0;
	}

	public synchronized List<BluetoothGattService> getSupportedGattServices() {
		gLogger.d(TAG, "getSupportedGattServices()");
		if (!isOpened()) {
			gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
			return null;
		}
		return mGatt.getServices();
	}

	/**
	 * Compares the service UUID as a case-insensitive string; null is returned when not connected
	 * or when no service matches.
	 */
	public synchronized BluetoothGattCharacteristic getCharacteristic(String service_uuid, String characteristic_uuid) {
		gLogger.d(TAG, "getCharacteristic, serviceUUID= " + service_uuid + ", charUUID= " + characteristic_uuid);
		if (!isOpened()) {
			gLogger.e(TAG, mGattLinkParam.getLinkAddress() + " is not connected!");
			return null;
		}

		BluetoothGattService targetService = null;
		for (BluetoothGattService service : mGatt.getServices()) {
			if (service != null && service.getUuid() != null) {
				// The loop does not stop at a match, so with duplicate service UUIDs the last one
				// listed wins.
				if (service_uuid.equalsIgnoreCase(service.getUuid().toString())) {
					targetService = service;
				}
			}
		}

		if (targetService == null) {
			gLogger.e(TAG, "targetService is null");
			return null;
		}

		// UUID.fromString throws IllegalArgumentException for a malformed characteristic UUID, and
		// getCharacteristic returns null when the service lacks it.
		return targetService.getCharacteristic(UUID.fromString(characteristic_uuid));
	}
}
