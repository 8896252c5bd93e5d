/*
 * Keeps a tag-keyed registry of LorvevelAncListener objects and relays each ANC event to every one
 * of them. Registration changes run under the instance lock, while each notify method walks the
 * ConcurrentHashMap values without locking. Dispatch therefore never waits on add or remove, and a
 * listener added or removed during dispatch may or may not see that event. Callbacks run
 * synchronously on the caller's thread in no set order, and an exception from one listener stops
 * delivery to the rest.
 */
package com.lorvevel.libanc;

import com.lorvevel.libanc.model.AdaptiveAncLogInfo;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * LorvevelAncListenerMgr to manage and notify the registered LorvevelAncListener instances.
 */
public class LorvevelAncListenerMgr {
    private static final String TAG = "LorvevelAncListenerMgr";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * ConcurrentHashMap rejects null keys and values, which addListener screens out before calling
     * put.
     */
    private ConcurrentHashMap<String, LorvevelAncListener> mAddrListenerMap = new ConcurrentHashMap<>();
    private static LorvevelAncListenerMgr gSingletonInstance = null;
    /**
     * Lock guarding the lazy creation in getInstance.
     */
    private static Object gSingletonLock = new Object();

    private LorvevelAncListenerMgr() {
    }

    /**
     * get LorvevelAncListenerMgr singleton instance.
     *
     * @return LorvevelAncListenerMgr singleton instance .
     */
    public static LorvevelAncListenerMgr getInstance() {

        // Every call takes the lock, so the null check and the creation happen at most once even
        // when first calls race. The instance is never reset afterward.
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new LorvevelAncListenerMgr();
            }
        }
        return gSingletonInstance;

    }

    /**
     * add LorvevelAncListener to manage.
     *
     * @param tag key of the listener.
     */
    public void addListener(String tag, LorvevelAncListener l) {
        // Holding this makes containsKey and put a single step against other addListener calls, so
        // two racing adds under one tag cannot both succeed.
        synchronized (this) {
            if (tag == null || l == null) {
                return;
            }
            // An existing tag keeps its first listener and the new one is silently dropped. For
            // example, adding A and then B under "main" leaves A registered, so call
            // removeListener first to replace a listener.
            if (mAddrListenerMap.containsKey(tag)) {
                return;
            }
            gLogger.d(TAG, "addListener: tag = " + tag);

            mAddrListenerMap.put(tag, l);
        }

    }

    /**
     * remove LorvevelAncListener from management.
     *
     * @param tag key of the listener.
     */
    public void removeListener(String tag) {
        // Logged before the null check, so a null tag is logged and then ignored. Removing an
        // unknown tag changes nothing.
        gLogger.d(TAG, "removeListener: tag = " + tag);
        synchronized (this) {
            if (tag == null) {
                return;
            }
            mAddrListenerMap.remove(tag);
            gLogger.d(TAG, "removed");
        }

    }

    /**
     * clear all LorvevelAncListener at one time.
     */
    public void clearListener() {
        gLogger.d(TAG, "clearListener");
        synchronized (this) {
            // Notify calls that are already iterating may still reach listeners cleared here,
            // because their iteration is weakly consistent.
            mAddrListenerMap.clear();
            gLogger.d(TAG, "cleared");
        }

    }

    /**
     * notify App listener to update status.
     */
    public void notifyAppListenersSuccess(String res) {

        // Every notify method below follows this pattern: iterate the current values, skip nulls,
        // and pass the same argument reference to each listener.
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.OnRespSuccess(res);
            }
        }

    }

    public void onResponseTimeout() {
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.onResponseTimeout();
            }
        }
    }

    public void onStopped(String res) {
        gLogger.d(TAG, "onStopped: " + res);
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.onStopped(res);
            }
        }
    }


    /**
     * notify App listener about device status update
     */
    public void notifyUpdateDeviceStatus(int connectId, int state) {

        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifyUpdateDeviceStatus(connectId, state);
            }
        }

    }

    public void notifyUpdateDeviceData(int connectId, Object record) {

        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifyUpdateDeviceData(connectId, record);
            }
        }

    }

    /**
     * Each listener receives the same logInfo reference, so a listener that changes it also
     * changes what the listeners after it see.
     */
    public void notifyAdaptiveAncLogInfo(AdaptiveAncLogInfo logInfo) {
        gLogger.d(TAG, "notifyAdaptiveAncDebugInfo");
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifyAdaptiveAncLogInfo(logInfo);
            }
        }
    }

    public void notifyAncUserTriggerResult(AncUserTriggerSettings info) {
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifyAncUserTriggerResult(info);
            }
        }
    }

    public void notifyAncUserTriggerState(String state) {
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifyAncUserTriggerState(state);
            }
        }
    }

    public void notifyAncStatus(byte anc_status, short sChipRole) {
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifyAncStatus(anc_status, sChipRole);
            }
        }
    }

    public void notifySetAncPassThruGain(short sGain) {
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifySetAncPassThruGain(sGain);
            }
        }
    }

    public void notifyEarCanalCompensationStatus(byte st_tgindex_value, byte target_index, byte default_index) {
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifyEarCanalCompensationStatus(st_tgindex_value, target_index, default_index);
            }
        }
    }

    public void notifyAncTurnOn(byte anc_status) {
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.OnAncTurnOn(anc_status);
            }
        }
    }
    public void notifyEnvironmentDetectionInfo(EnvironmentDetectionInfo envDetectionInfo) {
        gLogger.d(TAG, "notifyEnvironmentDetectionInfo");
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifyEnvironmentDetectionInfo(envDetectionInfo);
            }
        }
    }

    public void notifyEnvironmentDetectionStatus(byte st_status, byte enable) {
        gLogger.d(TAG, "notifyEnvironmentDetectionStatus");
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifyEnvironmentDetectionStatus(st_status, enable);
            }
        }
    }

    public void notifyUserUnawareStatus(byte st_status, byte enable) {
        gLogger.d(TAG, "notifyUserUnawareStatus");
        for (LorvevelAncListener l : mAddrListenerMap.values()) {
            if (l != null) {
                l.notifyUserUnawareStatus(st_status, enable);
            }
        }
    }

}
