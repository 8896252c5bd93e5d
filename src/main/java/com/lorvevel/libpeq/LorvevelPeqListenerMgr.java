/*
 * Keeps a process-wide registry of PEQ listeners keyed by string and passes each PEQ event to
 * every registered listener. Callers get the single instance through getInstance and register with
 * addListener, and each event method loops over the map and forwards the same argument to every
 * listener. Registration changes and dispatch all synchronize on the instance, so a dispatch in
 * progress finishes before another thread can add, remove or clear.
 */
package com.lorvevel.libpeq;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LorvevelPeqListenerMgr {
    private static final String TAG = "LorvevelPeqListenerMgr";
    /**
     * Created lazily under gSingletonLock, so concurrent first calls share one instance.
     */
    private static LorvevelPeqListenerMgr gSingletonInstance = null;
    private static Object gSingletonLock = new Object();

    // Declare logger
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Keyed by the caller-chosen tag. A ConcurrentHashMap does not iterate in insertion order, so
     * listeners cannot rely on being called in registration order.
     */
    private ConcurrentHashMap<String, LorvevelPeqListener> mAddrListenerMap = new ConcurrentHashMap<String, LorvevelPeqListener>();

    private LorvevelPeqListenerMgr() {
    }

    public static LorvevelPeqListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new LorvevelPeqListenerMgr();
            }
        }
        return gSingletonInstance;
    }

    /**
     * A null key or listener is ignored. A key already present keeps its first listener, so adding
     * another listener under the same key has no effect until removeListener frees the key.
     */
    public void addListener(String key, LorvevelPeqListener listener) {
        synchronized (this) {
            if (key == null || listener == null) {
                return;
            }
            if (mAddrListenerMap.containsKey(key)) {
                return;
            }
            gLogger.d(TAG, "addListener: " + "tag = " + key);
            mAddrListenerMap.put(key, listener);
        }
    }

    public void removeListener(String key) {
        gLogger.d(TAG, "removeListener: " + "tag = " + key);
        synchronized (this) {
            if (key == null) {
                return;
            }
            mAddrListenerMap.remove(key);
            gLogger.d(TAG, "removed");
        }
    }

    public void clearListener() {
        gLogger.d(TAG, "clearListener");
        synchronized (this) {
            mAddrListenerMap.clear();
            gLogger.d(TAG, "cleared");
        }
    }

    /**
     * Runs each listener's callback on the caller's thread while holding this monitor, so a
     * listener that blocks delays every later listener and any add or remove from other threads. A
     * callback that adds or removes on the same thread re-enters the lock, and the map's weakly
     * consistent iterator does not throw on that change.
     */
    public void OnActionCompleted(LorvevelPeqMgr.Action action) {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().OnActionCompleted(action);
            }
        }
    }

    public void OnActionError(LorvevelPeqMgr.Action action) {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().OnActionError(action);
            }
        }
    }

    public void OnLoadPeqUiData(PeqUiDataStru stru) {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().OnLoadPeqUiData(stru);
            }
        }
    }

    public void OnLoadPeqUiExtData(PeqUiExtDataStru stru) {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().OnLoadPeqUiExtData(stru);
            }
        }
    }

    public void OnResponseTimeout(String stage) {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                if (entry != null) {
                    entry.getValue().OnResponseTimeout(stage);
                }
            }
        }
    }

    public void OnLoadBackupPeqSubContent() {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                entry.getValue().OnLoadBackupPeqSubContent();
            }
        }
    }
}
