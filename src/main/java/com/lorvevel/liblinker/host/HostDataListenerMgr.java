/*
 * Holds named host data listeners in a concurrent map and passes host data events to them. Adding
 * and removing happen under the instance lock and reject null names, null listeners, duplicate
 * names and unknown names. Received packets go to listeners one at a time until one returns true,
 * so at most one listener claims a packet. Schedule timeouts go to every listener.
 */
package com.lorvevel.liblinker.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HostDataListenerMgr {
    final static String TAG = "HostDataListenerMgr";
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private ConcurrentHashMap<String, HostDataListener> mNameListenerMap;

    public HostDataListenerMgr() {
        mNameListenerMap = new ConcurrentHashMap<>();
    }

    public boolean addListener(String name, HostDataListener listener) {
        gLogger.d(TAG, "addListener:" + name);
        synchronized (this) {
            if (name == null || listener == null) return false;
            if (mNameListenerMap.containsKey(name)) return false;
            mNameListenerMap.put(name, listener);
            gLogger.d(TAG, "Listener added: " + name);
            return true;
        }
    }

    public boolean removeListener(String name) {
        gLogger.d(TAG, "removeListener:" + name);
        synchronized (this) {
            if (name == null) return false;
            if (!mNameListenerMap.containsKey(name)) return false;
            mNameListenerMap.remove(name);
            gLogger.d(TAG, "Listener removed: " + name);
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

    //onHostPacketReceived return when one listener is captured.
    public void onHostPacketReceived(byte[] data) {
        // Runs without the instance lock, and the order comes from ConcurrentHashMap iteration,
        // which is unspecified. An exception from a listener is logged and ends delivery of that
        // packet.
        try {
            for (Map.Entry<String, HostDataListener> listener : mNameListenerMap.entrySet()) {
                if (listener.getValue().onHostPacketReceived(data)) {
                    return;
                }
            }
        } catch (Exception ex) {
            gLogger.e(ex);
        }

    }

    public void onHostScheduleTimeout(TxScheduler.ITxScheduledData data) {
        gLogger.d(TAG, "onHostScheduleTimeout");
        // Holding the lock makes add and remove wait until every listener has been told.
        synchronized (this) {
            for (Map.Entry<String, HostDataListener> listener : mNameListenerMap.entrySet()) {
                listener.getValue().onHostScheduleTimeout(data);
            }
        }
    }
}
