/*
 * Process-wide registry of extended update listeners, keyed by tag, that forwards agent side,
 * errors, transfer end, reboot, progress and completion to every registered listener. getInstance
 * builds the one instance lazily under a static lock. Add, remove and clear run under the instance
 * lock and log the tag, while the package-private notify methods iterate the concurrent map
 * without locking. Enum values reach listeners as ordinals.
 */
package com.lorvevel.libfota1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaErrorMsg;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelFotaExListenerMgr {

    private static final String TAG = "LorvevelFotaExListenerMgr";

    private static LorvevelFotaExListenerMgr gSingletonInstance = null;
    private static Object gSingletonLock = new Object();
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private LorvevelFotaExListenerMgr() {
    }

    public static LorvevelFotaExListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if(gSingletonInstance == null) {
                gSingletonInstance = new LorvevelFotaExListenerMgr();
            }
        }
        return gSingletonInstance;
    }

    // Listeners keyed by tag
    private ConcurrentHashMap<String, LorvevelFotaExListener1562> mAddrListenerMap = new ConcurrentHashMap<String, LorvevelFotaExListener1562>();

    public void addListener(String tag, LorvevelFotaExListener1562 listener) {
        synchronized (this) {
            if (tag == null) {
                return;
            }
            if (listener == null) {
                return;
            }
            // A duplicate tag keeps the first listener; a null tag or listener returns before
            // anything is logged.
            if (mAddrListenerMap.containsKey(tag)) {
                return;
            }
            gLogger.d(TAG, "addListener: tag = " + tag);
            mAddrListenerMap.put(tag, listener);
        }
    }

    public void removeListener(String tag) {
        synchronized (this) {
            if (tag == null) {
                return;
            }
            // Logged even when the tag was never registered.
            mAddrListenerMap.remove(tag);
            gLogger.d(TAG, "removeListener: tag = " + tag);
        }
    }

    public void clearAllListener(){
        synchronized (this) {
            mAddrListenerMap.clear();
            gLogger.d(TAG, "clearAllListener");
        }
    }


    // Notify Callback function

    void notifyAgentIsRight(boolean isAgentRight) {
        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onAgentChannelReceived(isAgentRight);
            }
        }
    }

    /**
     * Stage and error arrive already as ints and are passed on unchanged.
     */
    void notifyError(int stage, int errorEunm) {
        gLogger.d(TAG, "notifyError(), stageEnum= " + stage + ", errorEnum= " + errorEunm);
        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onFailed(stage, errorEunm);
            }
        }
    }

    void notifyError(FotaErrorEnum errorEunm) {
        gLogger.d(TAG, "notifyError: " + FotaErrorMsg.findErrorMsg(errorEunm));
        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                // This overload has no stage, so listeners get FotaStageEnum.Unknown's ordinal
                // with the error's ordinal, while the log shows the error text from FotaErrorMsg.
                listener.onFailed(FotaStageEnum.Unknown.ordinal(), errorEunm.ordinal());
            }
        }
    }

    void notifyTransferCompleted() {
        gLogger.d(TAG, "TransferCompleted");
        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onTransferCompleted();
            }
        }
    }

    void notifyAppListenerRebooted() {
        gLogger.d(TAG, "notifyAppListenerRebooted");
        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onDeviceRebooted();
            }
        }
    }

    void notifyProgressChanged(AgentPartnerEnum role, int percent) {
        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                // The role goes out as its ordinal, and percent is forwarded as given, with no
                // range check.
                listener.onProgressChanged(role.ordinal(), percent);
            }
        }
    }

    void notifyCompleted() {
        gLogger.d(TAG, "notifyCompleted");
        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }
}
