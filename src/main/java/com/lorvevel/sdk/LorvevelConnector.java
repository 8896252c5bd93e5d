/*
 * Opens a single BLE (GATT) or SPP link to a device through the link library and turns that link's
 * host callbacks into status codes for listeners. A connect call reports CONNECTING and opens the
 * link with mHostStateListener attached. The host callbacks then set up SDK control, request the
 * device type and chip settings, and report CONNECTED once the chip settings are read. Listeners
 * sit in a queue plus one optional direct slot, and the queue object is the lock for connecting,
 * disconnecting, registration and notification. After a drop the host either reopens the same
 * address or the SDK managers are torn down, depending on mReopenFlag.
 */
package com.lorvevel.sdk;

import android.content.Context;

import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionUUID;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LorvevelConnector {
    String TAG = "LorvevelConnector";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Statuses are grouped by tens above this base: waiting is 1001, connecting 1011 and connected
     * 1012, disconnecting 1021 and disconnected 1022, and the two failures 1031 and 1032.
     */
    public static final int CONNECTION_STATUS_BASE = 1000;

    public static final int WAITING_CONNECTABLE = CONNECTION_STATUS_BASE + 1;

    public static final int CONNECTING = CONNECTION_STATUS_BASE + 11;
    public static final int CONNECTED = CONNECTION_STATUS_BASE + 12;

    public static final int DISCONNECTING = CONNECTION_STATUS_BASE + 21;
    public static final int DISCONNECTED = CONNECTION_STATUS_BASE + 22;

    public static final int CONNECTION_ERROR = CONNECTION_STATUS_BASE + 31;
    public static final int INITIALIZATION_FAILED = CONNECTION_STATUS_BASE + 32;

    /**
     * Every status reaches listeners through notifyConnectionStatus, which calls onStatusChanged
     * on each queued listener and then on the direct listener.
     */
    public interface LorvevelConnectionListener {
        void onStatusChanged(int connStatus);
        void onDataReceived(LorvevelBaseMsg msg);
    }

    /**
     * Bit mask of ConnectionProtocol values; the constructor sets the BLE and SPP bits and nothing
     * in this class changes it afterwards.
     */
    int mSupportedProtocols;

    // If reopenFlag is true, the host will reconnect to the same device if the host disconnects from it.
    boolean mReopenFlag = false;

    /**
     * mReopenFlag is read only in onHostDisconnected; it is separate from the host's own reopen
     * flag, which every successful connect path sets to false.
     */
    public void setReopenFlag(boolean reopenFlag) {
        mReopenFlag = reopenFlag;
    }

    public LorvevelConnector(Context context) {
        mLorvevelLinker = new LorvevelLinker(context);
        mSupportedProtocols = ConnectionProtocol.PROTOCOL_BLE.getValue() |
                ConnectionProtocol.PROTOCOL_SPP.getValue();

        mConnectionListenerQueue = new ConcurrentLinkedQueue<>();
    }

    public LorvevelLinker getLorvevelLinker() {
        return mLorvevelLinker;
    }

    public int getSupportedProtocols() {
        return mSupportedProtocols;
    }

    /**
     * True when the protocol's bit overlaps the mask, so with the mask built from BLE | SPP either
     * of those two protocols gives a nonzero AND.
     */
    public boolean isProtocolSupported(ConnectionProtocol protocol) {
        return (protocol.getValue() & mSupportedProtocols) != 0;
    }

    LorvevelLinker mLorvevelLinker;
    LorvevelDevice mLorvevelDevice;

    /**
     * Direct listener set by the connect overloads that take one; each such call replaces it. It
     * is notified after every queued listener, so a listener both registered and set here receives
     * each status twice.
     */
    LorvevelConnectionListener mLorvevelConnectionListener;

    /**
     * Holds registered listeners without duplicates and is also the monitor for every synchronized
     * block here, so status callbacks run while this lock is held.
     */
    ConcurrentLinkedQueue<LorvevelConnectionListener> mConnectionListenerQueue;

    public LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }
    /**
     * Uses the link library's default parameters for the device's address; any preferred protocol
     * other than BLE falls through to SPP. The lock is reentrant, so the listener-taking overload
     * can call this while already holding it.
     */
    public void connect(LorvevelDevice device) {
        gLogger.d(TAG, "connect(): " + device.getTargetAddr());

        synchronized (mConnectionListenerQueue) {
            notifyConnectionStatus(CONNECTING);

            mLorvevelDevice = device;

            // The host reports its state only to listeners in this map, keyed by TAG, which is how
            // the callbacks in mHostStateListener reach this connector.
            HashMap<String, HostStateListener> hostStateListeners = new HashMap<>();
            hostStateListeners.put(TAG, mHostStateListener);

            AbstractHost host;

            if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
                gLogger.d(TAG, "PROTOCOL_BLE");
                GattLinkParam param = new GattLinkParam(mLorvevelDevice.getTargetAddr());
                host = mLorvevelLinker.connect(param, hostStateListeners);
            } else {
                gLogger.d(TAG, "PROTOCOL_SPP");
                SppLinkParam param = new SppLinkParam(mLorvevelDevice.getTargetAddr());
                host = mLorvevelLinker.connect(param, hostStateListeners);
            }

            // Turns off the host's own reopen; whether to reopen after a drop is decided by
            // mReopenFlag in onHostDisconnected instead.
            host.setReopenFlag(false);
        }
    }

    /**
     * Same flow as connect(device) but passes the caller's UUIDs: BLE needs service, Tx and Rx
     * UUIDs and SPP needs its single UUID. They are checked in service, Tx, Rx order, so only the
     * first missing one is logged.
     */
    public void connect(LorvevelDevice device, ConnectionUUID uuids) {
        gLogger.d(TAG, "connect(): " + device.getTargetAddr());

        synchronized (mConnectionListenerQueue) {
            notifyConnectionStatus(CONNECTING);

            mLorvevelDevice = device;

            HashMap<String, HostStateListener> hostStateListeners = new HashMap<>();
            hostStateListeners.put(TAG, mHostStateListener);

            AbstractHost host = null;

            if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
                gLogger.d(TAG, "PROTOCOL_BLE");

                // Each null UUID returns before any link is opened, although CONNECTING has
                // already been reported and mLorvevelDevice already replaced.
                if (uuids.getBleServiceUUID() == null) {
                    gLogger.d(TAG, "BLE Service UUID == null");
                    notifyConnectionStatus(CONNECTION_ERROR);
                    return;
                } else if (uuids.getBleTxUUID() == null) {
                    gLogger.d(TAG, "BLE Tx UUID == null");
                    notifyConnectionStatus(CONNECTION_ERROR);
                    return;
                } else if (uuids.getBleRxUUID() == null) {
                    gLogger.d(TAG, "BLE Rx UUID == null");
                    notifyConnectionStatus(CONNECTION_ERROR);
                    return;
                }

                GattLinkParam param = new GattLinkParam(mLorvevelDevice.getTargetAddr(),
                        uuids.getBleServiceUUID(), uuids.getBleTxUUID(), uuids.getBleRxUUID());
                host = mLorvevelLinker.connect(param, hostStateListeners);
            } else {
                gLogger.d(TAG, "PROTOCOL_SPP");

                if (uuids.getSppUUID() == null) {
                    gLogger.d(TAG, "SPP UUID == null");
                    notifyConnectionStatus(CONNECTION_ERROR);
                    return;
                }

                SppLinkParam param = new SppLinkParam(mLorvevelDevice.getTargetAddr(), uuids.getSppUUID());
                host = mLorvevelLinker.connect(param, hostStateListeners);
            }

            host.setReopenFlag(false);
        }
    }

    /**
     * Stores the listener before connecting so it already receives the CONNECTING status that
     * connect(device) sends first.
     */
    public void connect(LorvevelDevice device, LorvevelConnectionListener listener) {
        gLogger.d(TAG, "connect(): " + device.getTargetAddr());

        synchronized (mConnectionListenerQueue) {
            mLorvevelConnectionListener = listener;
            connect(device);
        }
    }

    public void connect(LorvevelDevice device, ConnectionUUID uuids, LorvevelConnectionListener listener) {
        gLogger.d(TAG, "connect(): " + device.getTargetAddr());

        synchronized (mConnectionListenerQueue) {
            mLorvevelConnectionListener = listener;
            connect(device, uuids);
        }
    }

    /**
     * Does nothing until some connect has set a device; otherwise reports DISCONNECTING and asks
     * the linker to close the link to that address, with DISCONNECTED arriving later through
     * onHostDisconnected.
     */
    public void disconnect() {
        gLogger.d(TAG, "disconnect()");

        synchronized (mConnectionListenerQueue) {
            if (mLorvevelDevice == null) {
                gLogger.d(TAG, "mLorvevelDevice == null");
                return;
            }

            notifyConnectionStatus(DISCONNECTING);

            mLorvevelLinker.disconnect(mLorvevelDevice.getTargetAddr());
        }
    }

    /**
     * Drops the direct listener and all queued ones before releasing the linker's resources, so
     * any status produced during or after the release reaches no listener.
     */
    public void destroy() {
        gLogger.d(TAG, "destroy()");
        mLorvevelConnectionListener = null;

        synchronized (mConnectionListenerQueue) {
            mConnectionListenerQueue.clear();
        }

        mLorvevelLinker.releaseAllResource();
    }

    /**
     * ConcurrentLinkedQueue rejects null elements, so registering null throws
     * NullPointerException; a listener already present, compared by equals, is not added again.
     */
    public void registerConnectionListener(LorvevelConnectionListener listener) {
        gLogger.d(TAG, "registerConnectionListener()");

        synchronized (mConnectionListenerQueue) {
            if (!mConnectionListenerQueue.contains(listener))
                mConnectionListenerQueue.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered leaves the queue unchanged.
     */
    public void unregisterConnectionListener(LorvevelConnectionListener listener) {
        gLogger.d(TAG, "unregisterConnectionListener()");

        synchronized (mConnectionListenerQueue) {
            if (mConnectionListenerQueue.contains(listener))
                mConnectionListenerQueue.remove(listener);
        }
    }

    /**
     * Queued listeners are called in registration order, then the direct listener; an exception
     * thrown by one listener stops the rest from being called.
     */
    private void notifyConnectionStatus(int connStatus) {
        gLogger.d(TAG, "notifyConnectionStatus: " + connStatus);

        synchronized (mConnectionListenerQueue) {
            for (LorvevelConnectionListener listener : mConnectionListenerQueue) {
                listener.onStatusChanged(connStatus);
            }
            if (mLorvevelConnectionListener != null)
                mLorvevelConnectionListener.onStatusChanged(connStatus);
        }
    }

    /**
     * Host callbacks in connection order: onHostConnected sets up SDK control and the flow queue
     * before the linker initializes the link, and onHostInitialized then starts the two reads
     * whose listeners choose between CONNECTED and INITIALIZATION_FAILED.
     */
    private HostStateListener mHostStateListener =
            new HostStateListener() {
        @Override
        public void onHostConnected() {
            // Control and the flow queue are set up before the linker is initialized, ahead of
            // onHostInitialized, which sends its reads through the common control.
            LorvevelSDK.getInst().initControl();
            LorvevelSDK.getInst().initFlowQueue();

            mLorvevelLinker.init(mLorvevelDevice.getTargetAddr());
        }

        @Override
        public void onHostDisconnected() {
            // DISCONNECTED is reported first; then, with mReopenFlag set, the host for the same
            // address reopens, and otherwise the SDK managers are destroyed.
            notifyConnectionStatus(DISCONNECTED);

            if (mReopenFlag) {
                mLorvevelLinker.getHost(mLorvevelDevice.getTargetAddr()).reopen();
            } else {
                LorvevelSDK.getInst().destroyMgr();
            }
        }

        @Override
        public void onHostWaitingConnectable() {
            notifyConnectionStatus(WAITING_CONNECTABLE);
        }

        // Both reads are sent at once without waiting for either; only the chip settings reply
        // reports CONNECTED, while a failed reply to either one reports INITIALIZATION_FAILED and
        // disconnects.
        @Override
        public void onHostInitialized() {
            // Take Device Type from Read Device Type Message
            // Take Chip Name from Chip Setting Message
            LorvevelSDK.getInst().getLorvevelCommonControl().getDeviceType(mGetDeviceTypeListener);
            LorvevelSDK.getInst().getLorvevelCommonControl().getChipSettings(mGetChipNameListener);
        }

        @Override
        public void onHostError(int status) {
            gLogger.e(TAG, "onHostError: " + status);
            notifyConnectionStatus(CONNECTION_ERROR);
        }
    };

    /**
     * For getting chip settings and using that to determine the chip type.
     */
    LorvevelDeviceListener mGetChipNameListener =
            new LorvevelDeviceListener() {
                @Override
                public void onRead(LorvevelStatusCode statusCode, LorvevelBaseMsg dumMsg) {
                    // The reply content is cast to String and uppercased, so matching ignores
                    // case. Order matters because contains also matches longer names: "AB1562E" is
                    // tested before "AB1562", and the dual-chip names before plain AB1565/AB1568.
                    // For example, "ab1568_dual_chip" becomes AB1568_DUAL while "ab1565" becomes
                    // AB1568, and any unmatched name becomes AB155x.
                    if (statusCode == LorvevelStatusCode.STATUS_SUCCESS) {
                        String s = ((String) dumMsg.getMsgContent()).toUpperCase();
                        if(s.contains("AB1562E")) {
                            LorvevelSDK.getInst().mChipType = ChipType.AB1562E;
                        } else if(s.contains("AB1562")) {
                            LorvevelSDK.getInst().mChipType = ChipType.AB1562;
                        } else if(s.contains("AB1565_DUAL_CHIP")) {
                            LorvevelSDK.getInst().mChipType = ChipType.AB1565_DUAL;
                        } else if (s.contains("AB1568_DUAL_CHIP")) {
                            LorvevelSDK.getInst().mChipType = ChipType.AB1568_DUAL;
                        } else if(s.contains("AB1565") || s.contains("AB1568") || s.startsWith("MT")) {
                            LorvevelSDK.getInst().mChipType = ChipType.AB1568;
                        } else {
                            LorvevelSDK.getInst().mChipType = ChipType.AB155x;
                        }

                        // All ports and control is initialized successfully
                        LorvevelSDK.getInst().gIsChipInitialized = true;
                        // CONNECTED is sent only after the chip type and the initialized flag are
                        // set, so listeners reacting to it see both. The TWS status read follows
                        // only if device control exists, and its result does not change the
                        // reported status.
                        notifyConnectionStatus(CONNECTED);
                        if (LorvevelSDK.getInst().getLorvevelDeviceControl() != null) {
                            LorvevelSDK.getInst().getLorvevelDeviceControl().getTwsConnectStatus(mGetTwsStatusListener);
                        }
                    } else {
                        // A failed read reports INITIALIZATION_FAILED, and then disconnect() adds
                        // DISCONNECTING.
                        notifyConnectionStatus(INITIALIZATION_FAILED);
                        disconnect();
                    }
                }

                @Override
                public void onChanged(LorvevelStatusCode statusCode, LorvevelBaseMsg data) {}
            };

    LorvevelDeviceListener mGetTwsStatusListener =
            new LorvevelDeviceListener() {
                @Override
                public void onRead(LorvevelStatusCode statusCode, LorvevelBaseMsg dumMsg) {
                    if (statusCode == LorvevelStatusCode.STATUS_SUCCESS) {
                        // On success the content is cast to Boolean and stored as whether a
                        // partner exists; on failure the previous value is kept.
                        LorvevelSDK.getInst().gIsPartnerExisting = (Boolean) dumMsg.getMsgContent();
                    }
                }

                @Override
                public void onChanged(LorvevelStatusCode statusCode, LorvevelBaseMsg data) {}
            };

    /**
     * For getting device type which is used for initializing some commands.
     */
    LorvevelDeviceListener mGetDeviceTypeListener =
            new LorvevelDeviceListener() {
                @Override
                public void onRead(LorvevelStatusCode statusCode, LorvevelBaseMsg dumMsg) {
                    if (statusCode == LorvevelStatusCode.STATUS_SUCCESS) {
                        // Stores the DeviceType; CONNECTED is decided by the chip settings reply,
                        // independently of this one.
                        LorvevelSDK.getInst().mDeviceType = (DeviceType) dumMsg.getMsgContent();
                    } else {
                        notifyConnectionStatus(INITIALIZATION_FAILED);
                        disconnect();
                    }
                }

                @Override
                public void onChanged(LorvevelStatusCode statusCode, LorvevelBaseMsg data) {}
            };
}
