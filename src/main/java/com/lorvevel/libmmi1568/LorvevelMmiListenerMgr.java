/*
 * Keeps one process-wide registry of MMI listeners keyed by a caller-chosen tag, and sends each
 * stage result to all of them. Callers get the shared instance from getInstance, register with
 * addListener, and detach with removeListener or clearListener. The stage classes then call the
 * notify and callback methods. Each of these loops over every registered listener and forwards its
 * arguments unchanged. Registration changes are serialized on the instance monitor, while the
 * dispatch loops take no lock and rely on the concurrent map's iteration.
 */
package com.lorvevel.libmmi1568;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelMmiListenerMgr {
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private static final String TAG = "LorvevelMmiListenerMgr";

    /**
     * Created lazily by getInstance and assigned nowhere else, so every caller shares the same
     * registry.
     */
    private static LorvevelMmiListenerMgr gSingletonInstance;
    private static Object gSingletonLock = new Object();
    /**
     * Maps each tag to one listener; ConcurrentHashMap lets the dispatch loops iterate while
     * another thread adds or removes entries, seeing a weakly consistent view instead of throwing.
     */
    private ConcurrentHashMap<String, LorvevelMmiListener1568> mAddrListenerMap = new ConcurrentHashMap<>();

    private LorvevelMmiListenerMgr() {}

    /**
     * Creation happens under the static lock, so two threads calling at once cannot build two
     * registries.
     */
    public static LorvevelMmiListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new LorvevelMmiListenerMgr();
            }
        }

        return gSingletonInstance;
    }

    public void addListener(String tag, LorvevelMmiListener1568 listener) {
        synchronized (this) {
            if (tag == null || listener == null) {
                return;
            }

            // A tag already present keeps its first listener; registering again under the same
            // tag, even with a different listener, does nothing, so callers must remove the tag
            // first to swap listeners.
            if(mAddrListenerMap.containsKey(tag)){
                return;
            }

            gLogger.d(TAG, "addListener: tag = " + tag);

            mAddrListenerMap.put(tag, listener);
        }
    }

    /**
     * The tag is logged before the null check, so a null tag still produces a log line; an unknown
     * tag is simply absent from the map and "removed" is still logged.
     */
    public void removeListener(String tag) {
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
     * Drops every listener at once; later events reach no one until addListener is called again.
     */
    public void clearListener() {
        gLogger.d(TAG, "clearListener");

        synchronized (this) {

            mAddrListenerMap.clear();

            gLogger.d(TAG, "cleared");
        }
    }

    /*********************************************************************************************************
     * Callback from Stages
     *
     *********************************************************************************************************/
    public void notifyAppListenersSuccess(String addr) {
        // The addr argument is handed over as the listener's commandName.
        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.OnRespSuccess(addr);
            }
        }
    }

    /**
     * Carries no argument, so listeners learn only that a response timed out.
     */
    public void onResponseTimeout() {
        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.onResponseTimeout();
            }
        }
    }

    public void onStopped(String addr) {
        gLogger.d(TAG, "onStopped: " + addr);

        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.onStopped(addr);
            }
        }
    }

    /*********************************************************************************************************
     * Callback from MMI 1568 stages
     *
     *********************************************************************************************************/

    public void notifyUpdateDeviceStatus(int moduleID, int status) {
        // moduleID and status are forwarded as given, with no logging or range check.
        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.notifyUpdateDeviceStatus(moduleID, status);
            }
        }
    }


    public void notifySetShareModeStatus(byte status) {
        // byte2HexStr renders the byte in hex for the log only; listeners get the raw byte.
        gLogger.d(TAG, "notifySetShareModeStatus: status= " + Converter.byte2HexStr(status));

        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.notifySetShareModeStatus(status);
            }
        }
    }

    public void notifyShareModeState(byte state) {
        gLogger.d(TAG, "notifyShareModeState: state= " + Converter.byte2HexStr(state));

        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.notifyShareModeState(state);
            }
        }
    }

    public void notifyIrOnOff(byte status) {
        gLogger.d(TAG, "notifyIrOnOff: " + Converter.byte2HexStr(status));

        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.notifyIrOnOff(status);
            }
        }
    }

    public void notifyTouchOnOff(byte status){
        gLogger.d(TAG, "notifyTouchOnOff: " + Converter.byte2HexStr(status));

        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.notifyTouchOnOff(status);
            }
        }
    }

    public void notifySetAutoPowerOffStatus(byte status) {
        gLogger.d(TAG, "notifySetAutoPowerOffStatus: " + Converter.byte2HexStr(status));

        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.notifySetAutoPowerOffStatus(status);
            }
        }
    }

    public void notifyAutoPowerOffStatus(byte isTimerOn, int autoPowerOffTime) {
        // MmiStageGetAutoPowerOffStatus passes time 0 whenever the status it reads is 0.
        gLogger.d(TAG, "notifyAutoPowerOffStatus: status" + Converter.byte2HexStr(isTimerOn)+ ", time = " + autoPowerOffTime);

        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.notifyAutoPowerOffStatus(isTimerOn, autoPowerOffTime);
            }
        }
    }

    public void notifyLeAudioState(byte status) {
        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.notifyLeAudioState(status);
            }
        }
    }

    public void notifyReadAncNv(byte[] ancGain) {
        // The same array reference goes to every listener, so a listener that modifies it changes
        // what later listeners see.
        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.notifyReadAncNv(ancGain);
            }
        }
    }

    /**
     * The short is forwarded unchanged as the sidetone level.
     */
    public void notifySidetoneLevel(short ancGain) {
        for (LorvevelMmiListener1568 hl : mAddrListenerMap.values()) {
            if (hl != null) {
                hl.notifySidetoneLevel(ancGain);
            }
        }
    }


}
