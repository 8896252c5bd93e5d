/*
 * Keeps a process-wide set of LorvevelFotaExListener callbacks, keyed by a caller-chosen string,
 * and passes each event on to every registered listener. Registration, removal and clearing lock
 * on the instance. The package-private notify methods take no lock and run on the caller's thread,
 * iterating the ConcurrentHashMap's values, so a listener added or removed during a broadcast may
 * or may not receive that event.
 */
package com.lorvevel.libfota155x;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaErrorMsg;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelFotaExListenerMgr {

    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private static final String TAG = "LorvevelFotaExListenerMgr";

    /**
     * Guards only the lazy creation in getInstance; add, remove and clear lock on the instance
     * monitor instead.
     */
    private static Object gSingletonLock = new Object();
    private static LorvevelFotaExListenerMgr gSingletonInstance = null;
    private ConcurrentHashMap<String,LorvevelFotaExListener> mAddrListenerMap = new ConcurrentHashMap<>();

    private LorvevelFotaExListenerMgr(){}

    /**
     * The first call creates the manager, and every later call returns that same object.
     */
    public static LorvevelFotaExListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new LorvevelFotaExListenerMgr();
            }
        }
        return gSingletonInstance;
    }

    /**
     * A null key or null listener is dropped without logging.
     */
    public void addListener(String key, LorvevelFotaExListener listener) {
        synchronized (this) {
            if(key == null || listener == null){
                return;
            }
            if(mAddrListenerMap.contains(key)) {
                return;
            }
            gLogger.d(TAG, "addListener: tag = " + key);
            mAddrListenerMap.put(key, listener);
        }
    }

    /**
     * Removing a key that was never added changes nothing but is still logged.
     */
    public void removeListener(String key) {
        synchronized (this) {
            if(key == null){
                return;
            }
            mAddrListenerMap.remove(key);
            gLogger.d(TAG, "removeListener: tag = " + key);
        }
    }

    public void clearListener() {
        synchronized (this) {
            mAddrListenerMap.clear();
            gLogger.d(TAG, "ListenerMap: cleared");
        }
    }

    //Notify app listener
    void notifyAgentIsRight(boolean agentIsRight){
        for(LorvevelFotaExListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onAgentChannelReceived(agentIsRight);
            }
        }
    }

    /**
     * Both ints go to listeners exactly as given, without any range check.
     */
    void notifyError(int stageEnum, int errorEunm) {
        gLogger.d(TAG, "notifyError(), stageEnum= " + stageEnum + ", errorEnum= " + errorEunm);
        for(LorvevelFotaExListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onFailed(stageEnum, errorEunm);
            }
        }
    }

    /**
     * Listeners get enum ordinals, with the stage fixed to Unknown, so reordering either enum
     * changes the numbers they see: an error that is the third constant arrives as 2.
     */
    void notifyError(FotaErrorEnum errorEunm) {
        gLogger.d(TAG, "notifyError: " + FotaErrorMsg.findErrorMsg(errorEunm));
        for(LorvevelFotaExListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onFailed(FotaStageEnum.Unknown.ordinal(), errorEunm.ordinal());
            }
        }
    }

    void notifyTransferCompleted() {
        gLogger.d(TAG, "TransferCompleted");
        for(LorvevelFotaExListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onTransferCompleted();
            }
        }
    }

    /**
     * The int is forwarded unchanged.
     */
    void notifyRhoNotification(int rhoEnum) {
        for(LorvevelFotaExListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onRhoNotification(rhoEnum);
            }
        }
    }

    void notifyAppListenerRebooted() {
        for(LorvevelFotaExListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onDeviceRebooted();
            }
        }
    }

    /**
     * Role reaches listeners as its ordinal, and progress passes through untouched.
     */
    void notifyProgressChanged(AgentPartnerEnum role, int progress){
        for(LorvevelFotaExListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onProgressChanged(role.ordinal(), progress);
            }
        }
    }

    void notifyCompleted(){
        for(LorvevelFotaExListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onCompleted();
            }
        }
    }
}
