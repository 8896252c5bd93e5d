/*
 * Drives one Bluetooth link to the device described by a LinkParam. The constructor picks an SPP
 * or GATT physical controller, selects the H4 transport, builds the state machine and registers a
 * broadcast receiver. State machine callbacks reach mLorvevelStateListener, which forwards them to
 * the host state listeners, lowers the packet length on MTU changes, queues incoming bytes, and
 * starts or stops the receive thread. send splits data through the transport and hands each packet
 * to the state machine. RxParsingThread drains the income queue, reassembles packets in the
 * transport and passes them to the data listeners.
 */
package com.lorvevel.liblinker.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.gatt.GattController;
import com.lorvevel.liblinker.physical.spp.SppController;
import com.lorvevel.liblinker.statemachine.LorvevelStateListener;
import com.lorvevel.liblinker.statemachine.LorvevelStateMachine;
import com.lorvevel.liblinker.transport.AbstractTransport;

public class GeneralHost extends AbstractHost {
    final static String TAG = "GeneralHost";
    RxParsingThread mRxParsingThread;
    LorvevelStateMachine mStateMachine;

    /**
     * Bridges state machine events to this host; every event except data and MTU is forwarded to
     * mHostStateListenerMgr.
     */
    private LorvevelStateListener mLorvevelStateListener = new LorvevelStateListener() {
        @Override
        public void onMtuChanged(int mtu) {
            // Reserves 3 bytes of the MTU and only ever lowers the limit: with mMaxPacketLength
            // 512, an MTU of 185 gives 182, and a later MTU of 247 (244) leaves it at 182.
            if (mtu - 3 < mMaxPacketLength) {
                mMaxPacketLength = mtu - 3;
            }
        }

        @Override
        public void onDataReceived(byte[] data) {
            gLogger.d(TAG, "onDataReceived");
            addRxIncome(data);
        }

        @Override
        public void onConnected() {
            mHostStateListenerMgr.onHostConnected();
        }

        @Override
        public void onInitialized() {
            // startRxThread empties the income queues and transport buffers, so bytes queued
            // before initialization are dropped and parsing starts fresh.
            startRxThread();
            mHostStateListenerMgr.onHostInitialized();
        }

        @Override
        public void onDisconnected() {
            // Pending scheduled data and any held scheduler lock are discarded before listeners
            // hear of the disconnect.
            mTxScheduler.clear();
            mHostStateListenerMgr.onHostDisconnected();
            stopRxThread();
        }

        @Override
        public void onFailed(int errorCode) {
            mHostStateListenerMgr.onHostError(errorCode);
        }

        @Override
        public void onWaitingConnectable() {
            mHostStateListenerMgr.onHostWaitingConnectable();
        }
    };

    //closes the bus when A2DP of the linked device or the Bluetooth adapter goes down
    public BroadcastReceiver mPhoneStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the A2DP connection state of the linked address and the adapter on/off state
            // are acted on; other actions fall through.
            String action = intent.getAction();
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                gLogger.d(TAG, "mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
                gLogger.d(TAG, "state: " + state);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || mLinkParam == null) {
                    return;
                }
                gLogger.d(TAG, "BDA: " + device.getAddress());
                // Addresses are compared case-insensitively, so letter case in the LinkParam does
                // not matter.
                if (!device.getAddress().equalsIgnoreCase(mLinkParam.getLinkAddress())) {
                    return;
                }
                // Both DISCONNECTING and DISCONNECTED close the bus, so one A2DP disconnection can
                // call closeBus twice.
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    gLogger.d(TAG, "BluetoothA2dp STATE_DISCONNECTED");
                    closeBus();
                }
                if (state == BluetoothProfile.STATE_DISCONNECTING) {
                    gLogger.d(TAG, "BluetoothA2dp STATE_DISCONNECTING");
                    closeBus();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                // Turning off or off closes the bus; STATE_ON and TURNING_ON are only logged, and
                // nothing here reopens the link.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        gLogger.d(TAG, "BluetoothAdapter STATE_OFF");
                        closeBus();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        gLogger.d(TAG, "BluetoothAdapter STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        gLogger.d(TAG, "BluetoothAdapter STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        gLogger.d(TAG, "BluetoothAdapter STATE_TURNING_OFF");
                        closeBus();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public GeneralHost(Context c, LinkParam param) {
        super(c);
        mLinkParam = param;
        // The starting packet limit is the configured MTU; onMtuChanged can only reduce it
        // afterwards.
        mMaxPacketLength = mLinkParam.getMtu();

        gLogger.d(TAG, "bdAddr= " + mLinkParam.getLinkAddress()
                + ", linkType= " + param.getLinkType());

        // A link type other than SPP or GATT leaves mPhysical as it was, and isOpened then reports
        // false while mPhysical is null.
        switch (param.getLinkType()) {
            case SPP:
                mPhysical = new SppController(mCtx);
                break;
            case GATT:
                mPhysical = new GattController(mCtx);
                break;
            default:
                break;
        }

        changeTransport(AbstractTransport.Type.H4);

        // The state machine gets the physical controller chosen above, so the switch must run
        // first.
        mStateMachine = new LorvevelStateMachine(mLinkParam.getLinkAddress(), mPhysical, mLorvevelStateListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver stays registered until releaseResource unregisters it.
        mCtx.registerReceiver(mPhoneStateListener, filter);
    }

    @Override
    public boolean openBus() {
        gLogger.d(TAG, "openBus()");
        // True only means the connect request was made; the connected state arrives later through
        // onConnected.
        return connect();
    }

    @Override
    public boolean init() {
        gLogger.d(TAG, "init()");
        return mStateMachine.init();
    }

    @Override
    public boolean closeBus() {
        gLogger.d(TAG, "closeBus()");
        return mStateMachine.disconnect();
    }

    @Override
    public boolean reopen() {
        gLogger.d(TAG, "reopen()");
        return mStateMachine.reconnect();
    }

    @Override
    public boolean isOpened() {
        if (mStateMachine == null || mPhysical == null) {
            gLogger.d(TAG, "mStateMachine or mPhysical is null");
            return false;
        }
        // Only the state machine's connected flag counts; in any other state the current state
        // name is logged and false is returned.
        if (mStateMachine.isConnected()) {
            return true;
        } else {
            String currentState = mStateMachine.getCurrentState().getName();
            gLogger.d(TAG, "currentState getLinkType: " + mStateMachine.getLinkParam().getLinkType());
            gLogger.d(TAG, "currentState is " + currentState);
            return false;
        }
    }

    @Override
    public boolean send(byte[] data) {
        gLogger.d(TAG, "send() to " + mStateMachine.getLinkParam().getLinkAddress());
        if (!isOpened()) {
            gLogger.e(TAG, "bus is not opened");
            return false;
        }

        // The transport splits data into queued packets using mMaxPacketLength as the limit; if
        // splitting fails, nothing is sent.
        if (!mTransport.parseTxDataToPacket(data, mMaxPacketLength)) {
            gLogger.e(TAG, "failed in parseTxDataToPacket");
            return false;
        }

        gLogger.d(TAG, "TxPacketQueueSize = " + mTransport.getTxPacketQueueSize());
        // Each packet is read from the front, sent, then popped. The result of mStateMachine.send
        // is not checked, so true means every packet was handed over.
        while (mTransport.getTxPacketQueueSize() > 0) {
            byte[] Txdata = mTransport.getTxPacketFront();
            mStateMachine.send(Txdata);
            mTransport.popTxPacketFront();
        }
        return true;
    }

    @Override
    public void sendToScheduler(TxScheduler.ITxScheduledData data) {
        // Unlike send, this path goes through the priority scheduler, which releases data through
        // its own listener.
        mTxScheduler.scheduleData(data);
    }

    @Override
    public void unlockScheduler(String key) {
        gLogger.d(TAG, "unlockScheduler()");
        mTxScheduler.notifyScheduleComplete(key);
    }

    @Override
    public void releaseResource() {
        // The steps run in order and any exception ends the sequence and is ignored, leaving the
        // remaining steps undone.
        try {
            stopRxThread();
            mStateMachine.destroy();
            mCtx.unregisterReceiver(mPhoneStateListener);
        } catch (Exception e) {
            // do nothing
        }
    }

    boolean connect() {
        gLogger.d(TAG, "connect()");
        try {
            mStateMachine.connect(mLinkParam);
            return true;
        } catch (Exception e) {
            gLogger.e(e);
            // Listeners get error code 2002 when connect throws; the caller also gets false.
            mHostStateListenerMgr.onHostError(2002);
            return false;
        }
    }

    void stopRxThread() {
        try {
            if (mRxParsingThread != null) {
                synchronized (mRxParsingThread) {
                    if (mRxParsingThread != null) {
                        gLogger.d(TAG, "stopRxThread");
                        // interrupt is overridden in RxParsingThread to clear its run flag. join
                        // waits at most 1000 ms, and the field is cleared whether or not the
                        // thread has ended.
                        mRxParsingThread.interrupt();
                        mRxParsingThread.join(1000);
                    }
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        }
        mRxParsingThread = null;
    }

    void startRxThread() {
        // Any earlier thread is stopped first, so at most one parsing thread is started per
        // initialization.
        stopRxThread();
        clearTxIncome();
        clearRxIncome();
        mTransport.clearRxBuffer();
        mTransport.clearRxPacketQueue();

        gLogger.d(TAG, "startRxThread()");
        mRxParsingThread = new RxParsingThread();
        mRxParsingThread.start();
    }

    //Thread: parsing data from RxIncomeQueue
    class RxParsingThread extends Thread {
        /**
         * Volatile so that the flag cleared by interrupt on another thread is seen by the loop.
         */
        private volatile boolean isRunning = true;

        public void run() {
            gLogger.d(TAG, "RxParsingThread is running");
            while (isRunning) {
                //check rxIncome
                if (getRxIncomeQueueSize() == 0) {
                    // When the income queue is empty, it polls every 1 ms instead of blocking.
                    SystemClock.sleep(1);
                    continue;

                } else {
                    while (isRunning) {
                        try {
                            //check rxIncome
                            if (getRxIncomeQueueSize() == 0) {
                                break;
                            }
                            //get income packet
                            byte[] data = getRxIncomeFront();
                            // The chunk is popped before parsing, so a chunk the transport rejects
                            // is dropped and the loop goes back to polling.
                            popRxIncomeFront();

                            //add packet to parsing buffer
                            if (!mTransport.parseRxDataToPacket(data)) {
                                break;
                            }

                            //check packet
                            while (mTransport.getRxPacketQueueSize() > 0) {
                                byte[] rxPacket = mTransport.getRxPacketFront();
                                mHostDataListenerMgr.onHostPacketReceived(rxPacket);
                                mTransport.popRxPacketFront();
                            }

                        } catch (Exception ex) {
                            gLogger.e(ex);
                        }
                    }
                }
            }
            gLogger.d(TAG, "RxParsingThread is stopped");
        }

        @Override
        public void interrupt() {
            gLogger.d(TAG, "RxParsingThread: interrupt");
            isRunning = false;
        }
    }


}
