/*
 * Passes update events on to LorvevelFotaListener callbacks registered under string keys. Besides
 * plain forwarding, error reporting carries a stage, an error code and a text message. The
 * two-argument overload fills the message from FotaErrorMsg, and the disconnect notice goes
 * through that overload. Stage and error enums reach listeners as ordinals, while role arguments
 * are forwarded as raw bytes.
 */
package com.lorvevel.libfota155x;

import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaErrorMsg;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Same keyed, process-wide registry as the Ex manager, serving LorvevelFotaListener. Every notify
 * method below forwards to all listeners registered at the time of iteration.
 */
public class LorvevelFotaListenerMgr {

    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private static final String TAG = "LorvevelFotaListenerMgr";

    private static Object gSingletonLock = new Object();
    private static LorvevelFotaListenerMgr gSingletonInstance = null;
    private ConcurrentHashMap<String,LorvevelFotaListener> mAddrListenerMap = new ConcurrentHashMap<>();

    private LorvevelFotaListenerMgr(){}

    /**
     * Lazily creates one shared manager under a static lock and returns the same instance on every
     * call.
     */
    public static LorvevelFotaListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new LorvevelFotaListenerMgr();
            }
        }
        return gSingletonInstance;
    }

    /**
     * Null keys or listeners are ignored, and unlike the Ex manager, registration is not logged.
     */
    public void addListener(String key, LorvevelFotaListener listener) {
        synchronized (this) {
            if(key == null || listener == null){
                return;
            }
            if(mAddrListenerMap.contains(key)) {
                return;
            }
            mAddrListenerMap.put(key, listener);
        }
    }

    /**
     * A null key returns at once, and an unknown key leaves the map unchanged.
     */
    public void removeListener(String key) {
        synchronized (this) {
            if(key == null){
                return;
            }
            mAddrListenerMap.remove(key);
        }
    }

    /**
     * The byte result is handed over without interpretation.
     */
    void notifyRho(byte rhoResult) {
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onRhoNotification(rhoResult);
            }
        }
    }

    void notifyAgentIsRight(boolean agentIsRight){
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onAgentChannelReceived(agentIsRight);
            }
        }
    }

    public void notifyAppListenerCompleted(String message){
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.notifyCompleted(message);
            }
        }
    }

    /**
     * Logs the message once and then converts both enums to ordinals for each listener. With no
     * listeners registered, a null enum goes unnoticed. Otherwise, calling ordinal on it throws
     * NullPointerException before the first listener is called.
     */
    public void notifyAppListenerError(FotaStageEnum failedStage, FotaErrorEnum errorEnum,String message) {
        gLogger.d(TAG, "notifyAppListenerError: " + message);
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.notifyError(failedStage.ordinal(), errorEnum.ordinal(), message);
            }
        }

    }

    /**
     * Listeners always receive a message here, looked up from the error enum, and then the
     * three-argument overload is called.
     */
    public void notifyAppListenerError(FotaStageEnum failedStage, FotaErrorEnum errorEnum){
        String errMsg = FotaErrorMsg.findErrorMsg(errorEnum);
        notifyAppListenerError(failedStage, errorEnum, errMsg);
    }

    void notifyAppListenerInterrupted(String message){
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.notifyInterrupted(message);
            }
        }
    }

    /**
     * The event reaches listeners as stage None with error ABNORMALLY_DISCONNECTED and its
     * looked-up message.
     */
    void notifyAppListenerUnexpectedlyDisconnected() {
        notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.ABNORMALLY_DISCONNECTED);
    }

    /**
     * The status text is written to the debug log before being passed on.
     */
    public void notifyAppListenerStatus(String message){
        gLogger.d(TAG, message);
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.notifyStatus(message);
            }
        }

    }

    public void notifyBatteryLevelLow() {
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.notifyBatterLevelLow();
            }
        }
    }

    public void notifyDualAction(FotaDualActionEnum action) {
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onAvailableDualActionUpdated(action);
            }
        }
    }

    public void notifySingleAction(FotaSingleActionEnum action) {
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onAvailableSingleActionUpdated(action);
            }
        }
    }

    /**
     * Role, text and percentage are forwarded unchanged, and the percentage is not clamped.
     */
    public void notifyStageEnum(byte role, String text, int percentage) {
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.notifyStateEnum(role, text, percentage);
            }
        }
    }

    public void notifyModelName(String modelName) {
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onModelNameReceived(modelName);
            }
        }
    }

    /**
     * Role byte and battery value are forwarded as received.
     */
    public void notifyBatteryStatus(byte role, int batteryStatus) {
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onBatteryStatusReceived(role, batteryStatus);
            }
        }
    }

    /**
     * Despite its callback-style name, this method broadcasts the six progress values to every
     * listener in the same order.
     */
    public void onProgressUpdated(String stage, int currentStageProgress, int totalStageProgress, int currentTotalProgress, int totalProgress, int totalPercentage) {
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onProgressUpdated(stage,  currentStageProgress,  totalStageProgress,  currentTotalProgress,  totalProgress,  totalPercentage);
            }
        }
    }

    /**
     * The version string is forwarded per role byte, so listeners must decode the role themselves.
     */
    public void notifyVersion(byte role, String version) {
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.onVersionReceived(role, version);
            }
        }
    }

    /**
     * No log entry is written for this event, and listeners are simply called in map iteration
     * order.
     */
    public void notifyPartnerTransferComplete() {
        for(LorvevelFotaListener listener : mAddrListenerMap.values()){
            if(listener != null){
                listener.notifyPartnerTransferComplete();
            }
        }
    }
}
