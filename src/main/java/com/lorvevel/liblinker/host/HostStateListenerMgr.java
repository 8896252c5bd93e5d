/*
 * Holds named host state listeners in a concurrent map and broadcasts connection events to all of
 * them. Adding and removing run under the instance lock. Nulls are rejected, a name already
 * present is refused rather than replaced, and removing an unknown name returns false. Each
 * broadcast also takes the instance lock, so the set of listeners cannot change while one is being
 * notified.
 */
package com.lorvevel.liblinker.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HostStateListenerMgr {
    final static String TAG = "HostStateListenerMgr";
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private ConcurrentHashMap<String, HostStateListener> mNameListenerMap;

    public HostStateListenerMgr() {
        mNameListenerMap = new ConcurrentHashMap<>();
    }

    public boolean addListener(String name, HostStateListener listener) {
        gLogger.d(TAG, "addListener:" + name);
        synchronized (this) {
            if (name == null || listener == null) return false;
            // A second listener under an existing name is refused, not replaced, so a caller must
            // remove the old one first.
            if (mNameListenerMap.containsKey(name)) return false;
            mNameListenerMap.put(name, listener);
            return true;
        }
    }

    public boolean removeListener(String name) {
        gLogger.d(TAG, "removeListener:" + name);
        synchronized (this) {
            if (name == null) return false;
            if (!mNameListenerMap.containsKey(name)) return false;
            mNameListenerMap.remove(name);
            return true;
        }
    }

    public boolean clearAllListener() {
        gLogger.d(TAG, "clearAllListener");
        synchronized (this) {
            mNameListenerMap.clear();
            return true;
        }
    }

    public void onHostConnected() {
        gLogger.d(TAG, "onHostConnected");
        synchronized (this) {
            // No exception is caught here; if a listener throws, the remaining listeners are
            // skipped and the exception reaches the caller.
            for (Map.Entry<String, HostStateListener> listener : mNameListenerMap.entrySet()) {
                listener.getValue().onHostConnected();
            }
        }
    }

    public void onHostDisconnected() {
        gLogger.d(TAG, "onHostDisconnected");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> listener : mNameListenerMap.entrySet()) {
                listener.getValue().onHostDisconnected();
            }
        }
    }

    public void onHostInitialized() {
        gLogger.d(TAG, "onHostInitialized");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> listener : mNameListenerMap.entrySet()) {
                listener.getValue().onHostInitialized();
            }
        }
    }

    /**
     * The error code is passed through unchanged, for example 2002 from GeneralHost.connect.
     */
    public void onHostError(int error) {
        gLogger.d(TAG, "onHostError: " + error);
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> listener : mNameListenerMap.entrySet()) {
                listener.getValue().onHostError(error);
            }
        }
    }

    public void onHostWaitingConnectable() {
        gLogger.d(TAG, "onHostWaitingConnectable");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> listener : mNameListenerMap.entrySet()) {
                listener.getValue().onHostWaitingConnectable();
            }
        }
    }
}
