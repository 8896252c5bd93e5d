/*
 * Process-wide registry of update listeners, each stored under a caller-chosen string key, that
 * passes every update event on to all registered listeners. getInstance creates the one instance
 * lazily under a static lock. addListener, removeListener and clear change the map under the
 * instance lock. The notify methods iterate without locking, which ConcurrentHashMap allows; a
 * change made during a notification may or may not be seen by it. Error events reach listeners as
 * enum ordinals, and the two action notifiers also reset FotaStage.gIsDoingCommit.
 */
package com.lorvevel.libfota1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaErrorMsg;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class Lorvevel1562FotaListenerMgr {

    private static final String TAG = "Airoha1562FotaListenerMgr";

    private static Lorvevel1562FotaListenerMgr gSingletonInstance = null;
    private static Object gSingletonLock = new Object();
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private Lorvevel1562FotaListenerMgr() {
    }

    public static Lorvevel1562FotaListenerMgr getInstance() {
        // The null check and the creation share the lock, so concurrent first calls still yield a
        // single instance.
        synchronized (gSingletonLock) {
            if(gSingletonInstance == null) {
                gSingletonInstance = new Lorvevel1562FotaListenerMgr();
            }
        }
        return gSingletonInstance;
    }

    // Listeners keyed by subscriber name
    private ConcurrentHashMap<String, Lorvevel1562FotaListener> mAddrListenerMap = new ConcurrentHashMap<String, Lorvevel1562FotaListener>();

    public void addListener(String address, Lorvevel1562FotaListener listener) {
        synchronized (this) {
            if (address == null) {
                return;
            }
            if (listener == null) {
                return;
            }
            // The first listener under a key is kept; a later add with the same key is ignored
            // rather than replacing it, as is a null key or listener.
            if (mAddrListenerMap.containsKey(address)) {
                return;
            }
            mAddrListenerMap.put(address, listener);
        }
    }

    public void removeListener(String address) {
        synchronized (this) {
            if (address == null) {
                return;
            }
            // Removing a key that is not registered changes nothing.
            mAddrListenerMap.remove(address);
        }
    }

    public void clear(){
        synchronized (this) {
            mAddrListenerMap.clear();
        }
    }


    // Notify Callback function

    void notifyAppListenerUnexpectedlyDisconnected() {
        // Reported against stage None with ABNORMALLY_DISCONNECTED and the message FotaErrorMsg
        // holds for that code.
        notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.ABNORMALLY_DISCONNECTED);
    }

    public void notifyAppListenerError(FotaStageEnum stageIndex, FotaErrorEnum errorCode) {
        // Looks the message up from the error code, then delegates to the three-argument form.
        notifyAppListenerError(stageIndex, errorCode, FotaErrorMsg.findErrorMsg(errorCode));
    }

    public void notifyAppListenerError(FotaStageEnum stageIndex, FotaErrorEnum errorCode, String errorMsg) {
        gLogger.d(TAG, "notifyAppListenerError: " + errorMsg);
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                // Listeners get ordinals, so reordering either enum changes the numbers they
                // receive.
                listener.notifyError(stageIndex.ordinal(), errorCode.ordinal(), errorMsg);
            }
        }
    }

    public void notifyAppListenerCompleted(String status) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyCompleted(status);
            }
        }
    }

    public void notifyAppListenerInterrupted(String status) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyInterrupted(status);
            }
        }
    }

    public void notifyAppListnerStatus(String status) {
        gLogger.d(TAG, status);
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyStatus(status);
            }
        }
    }

    public void notifyBatteryStatusReceived(byte roleIndex, int level) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onBatteryStatusReceived(roleIndex, level);
            }
        }
    }

    protected void notifyDualAction(FotaDualActionEnum fotaDualActionEnum) {
        // The commit flag is cleared before listeners run, so their callbacks already see it
        // false.
        if (FotaStage.gIsDoingCommit == true) {
            FotaStage.gIsDoingCommit = false;
        }
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onAvailableDualActionUpdated(fotaDualActionEnum);
            }
        }
    }

    public void onDualFotaInfoUpdated(FotaDualInfo info) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onDualFotaInfoUpdated(info);
            }
        }
    }

    public void notifySingleAction(FotaSingleActionEnum singleActionEnum) {
        gLogger.d(TAG, "notifySingleAction: " + singleActionEnum);
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onAvailableSingleActionUpdated(singleActionEnum);
            }
        }
        // Cleared only after the listeners return, unlike notifyDualAction, so during these
        // callbacks gIsDoingCommit keeps its earlier value.
        if (FotaStage.gIsDoingCommit == true) {
            FotaStage.gIsDoingCommit = false;
        }
    }

    public void onSingleFotaInfoUpdated(FotaSingleInfo info) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onSingleFotaInfoUpdated(info);
            }
        }
    }

    public void onProgressUpdated(String upgradeItemName, int stageCount, int totalStage, int progressInCurrentStage, int totalProgressInCurrentStage) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onProgressUpdated(upgradeItemName, stageCount, totalStage, progressInCurrentStage, totalProgressInCurrentStage);
            }
        }
    }

    public void onFileSystemTypeReceived(boolean isFlattenImage) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onFileSystemTypeReceived(isFlattenImage);
            }
        }
    }

    public void onFileSystemVersionReceived(AgentPartnerEnum deviceRole, String fsVersion) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onFileSystemVersionReceived(deviceRole, fsVersion);
            }
        }
    }
}
