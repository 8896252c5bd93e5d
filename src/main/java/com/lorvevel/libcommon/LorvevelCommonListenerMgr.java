/*
 * Process-wide registry that maps a device-name key to one listener and fans each notification out
 * to every registered listener. getInstance creates the single instance lazily under a static
 * lock. Changes to registration lock on the instance, while the notify methods iterate the
 * concurrent map without locking. A listener added or removed during a broadcast may or may not be
 * called.
 */
package com.lorvevel.libcommon;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelCommonListenerMgr {

    private static final String TAG = "LorvevelCommonListenerMgr";

    private static LorvevelCommonListenerMgr gSingletonInstance;
    private static Object gSingletonLock = new Object();
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private ConcurrentHashMap<String, LorvevelCommonListener> mAddrListenerMap;

    private LorvevelCommonListenerMgr() {
        mAddrListenerMap = new ConcurrentHashMap<>();
    }

    /**
     * The whole check-and-create runs under gSingletonLock, so two first callers cannot build two
     * separate instances.
     */
    public static LorvevelCommonListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new LorvevelCommonListenerMgr();
            }
        }

        return gSingletonInstance;
    }

    public void addListener(String devName, LorvevelCommonListener lorvevelRaceListener) {
        synchronized (this) {
            // A null name or listener is silently ignored, which also keeps ConcurrentHashMap from
            // throwing, since it rejects null keys and values.
            if (devName == null || lorvevelRaceListener == null) {
                return;
            }

            // The first listener for a name wins, and a later one with the same name is dropped
            // rather than replacing it. To swap a listener, call removeListener first.
            if (mAddrListenerMap.containsKey(devName)) {
                return;
            }
            gLogger.d(TAG, "addListener: tag = " + devName);
            mAddrListenerMap.put(devName, lorvevelRaceListener);
        }
    }

    public void removeListener(String devName) {
        // Logging happens before the null check, so a null name is still logged even though
        // nothing is removed.
        gLogger.d(TAG, "removeListener: tag = " + devName);
        synchronized (this) {
            if (devName == null) {
                return;
            }
            mAddrListenerMap.remove(devName);
            gLogger.d(TAG, "removed");
        }
    }

    public void clearListener() {
        gLogger.d(TAG, "clearListener");
        synchronized (this) {
            // After this, broadcasts reach nobody until addListener is called again.
            mAddrListenerMap.clear();
            gLogger.d(TAG, "cleared");
        }
    }

    public void notifyAppListenersSuccess(String opcode) {
        // Every listener receives the call, whatever device name it was registered under; the name
        // key only controls registration and removal.
        for (LorvevelCommonListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.OnRespSuccess(opcode);
            }
        }
    }

    public void onStopped(String opcode) {
        gLogger.d(TAG, "onStopped: " + opcode);
        // Unlike the other broadcasts, this one also logs the opcode before notifying.
        for (LorvevelCommonListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onStopped(opcode);
            }
        }
    }

    public void onResponseTimeout() {
        for (LorvevelCommonListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    public void notifyReadChipName(boolean isOK, String chipName) {
        for (LorvevelCommonListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onNotifyReadChipName(isOK, chipName);
            }
        }
    }

    public void notifyReadDeviceType(byte deviceType) {
        for (LorvevelCommonListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onNotifyReadDeviceType(deviceType);
            }
        }
    }

    public void notifyAvailableDstId(byte partner, byte anc) {
        for (LorvevelCommonListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onNotifyAvailableDstId(partner, anc);
            }
        }
    }

}
