/*
 * Keeps one process-wide registry of listeners keyed by a caller-chosen tag, and passes each
 * device event to every registered listener. Callers get the shared instance from getInstance,
 * register with addListener before events arrive and unregister with removeListener. Each notify
 * method walks the map's values and calls the matching callback synchronously on the calling
 * thread. The tag map is the only shared state: writes are serialized on the instance monitor,
 * while notifications iterate without a lock and rely on the concurrent map's weakly consistent
 * iteration. Some notify methods convert arguments on the way, turning a zero status byte into
 * true or an enum role into its id.
 */
package com.lorvevel.libmmi1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1562.model.A2dpInfo;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LorvevelMmiListenerMgr {
    private static final String TAG = "LorvevelMmiListenerMgr";
    /**
     * A dedicated lock object guards lazy creation, so concurrent first calls to getInstance
     * construct only one manager.
     */
    private static Object gSingletonLock = new Object();
    private static LorvevelMmiListenerMgr gSingletonInstance = null;
    /**
     * Logger shared with the rest of the library; in this class only the share-mode notifications
     * use it.
     */
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Maps each registration tag to its listener. ConcurrentHashMap rejects null keys and values,
     * and addListener filters out nulls before putting.
     */
    private ConcurrentHashMap<String, LorvevelMmiListener> mAddrListenerMap;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private LorvevelMmiListenerMgr() {
        mAddrListenerMap = new ConcurrentHashMap<>();
    }

    /**
     * Creates the manager on the first call and returns that same object on every later call.
     */
    public static LorvevelMmiListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if (gSingletonInstance == null) {
                gSingletonInstance = new LorvevelMmiListenerMgr();
            }
        }
        return gSingletonInstance;
    }

    /**
     * Registers a listener under a tag and ignores a null tag or null listener. If the tag is
     * already present, the existing listener is kept and the new one is dropped without notice, so
     * replacing a listener requires removeListener first.
     */
    public void addListener(String tag, LorvevelMmiListener listener) {
        if (tag == null || listener == null)
            return;

        // The contains-then-put pair runs under the instance lock, so two threads registering the
        // same tag cannot both pass the check.
        synchronized (this) {
            if (mAddrListenerMap.containsKey(tag))
                return;

            mAddrListenerMap.put(tag, listener);
        }
    }

    /**
     * Unregisters by tag; a null or unknown tag does nothing. A notification that is already
     * iterating may still reach the removed listener.
     */
    public void removeListener(String tag) {
        if (tag == null) {
            return;
        }

        synchronized (this) {
            mAddrListenerMap.remove(tag);
        }
    }

    /**
     * Every notify method below follows this pattern: iterate the current values, skip nulls and
     * make one callback per listener. Calls follow the map's internal order, not registration
     * order. An exception thrown by one listener propagates and leaves the later listeners
     * uncalled.
     */
    public void notifyAppListenersSuccess(String stageName) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.OnRespSuccess(stageName);
        }

    }

    /**
     * Passes the boolean through unchanged; notifyGameModeState below passes the raw state byte
     * instead.
     */
    public void notifyGameModeStatueChanged(boolean isEnabled) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.OnGameModeStateChanged(isEnabled);
        }
    }

    public void notifyPartnerExisting(boolean isExisting) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyPartnerIsExisting(isExisting);
        }
    }

    public void notifyGameModeState(byte state) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyGameModeState(state);
        }
    }


    /**
     * Carries no stage or request argument, so each listener gets the bare timeout callback.
     */
    public void onResponseTimeout() {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.onResponseTimeout();
        }
    }

    public void onStopped(String stageName) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.onStopped(stageName);
        }
    }

    /**
     * Role stays a raw byte here, unlike notifyFwVersion, which takes the enum.
     */
    public void notifyGetAntennaInfo(byte role, AntennaInfo info) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyGetAntennaInfo(role, info);
        }
    }

    /**
     * Status and gain are forwarded together in one call, with the gain as a short.
     */
    public void notifyAncStatus(byte status, short gain) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyAncStatus(status, gain);
        }
    }

    public void notifySetAncPassThruGain(short gain) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifySetAncPassThruGain(gain);
        }
    }

    public void notifyAncTurnOff(byte status) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.OnAncTurnOff(status);
        }
    }

    public void notifyPassThrough(byte status) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.OnPassThrough(status);
        }
    }

    public void notifyAncTurnOn(byte status) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.OnAncTurnOn(status);
        }
    }

    public void notifyGetPassThruGain(short gain) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyGetPassThruGain(gain);
        }
    }

    public void notifyDeviceType(boolean isTws) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyDeviceType(isTws);
        }
    }


    public void notifyAgentIsRight(boolean isRight) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyAgentIsRight(isRight);
        }
    }

    public void notifyDeviceName(byte role, boolean isClassic, boolean isDefault, String deviceName) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyDeviceName(role, isClassic, isDefault, deviceName);
        }
    }

    /**
     * Converts the role enum to its id before calling listeners. A null role throws on getId as
     * soon as one listener is registered; with no listeners the role is never touched.
     */
    public void notifyFwVersion(AgentPartnerEnum role, String version) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyFwVersion(role.getId(),version);
        }
    }

    /**
     * Same role-to-id conversion as notifyFwVersion.
     */
    public void notifyFwInfo(AgentPartnerEnum role, String companyName, String modelName) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyFwInfo(role.getId(), companyName, modelName);
        }
    }

    /**
     * Maps the device's status byte to a success flag: 0 becomes true, and any other value, for
     * example 0x01 or 0xFF, becomes false.
     */
    public void notifySetDeviceName(byte role, byte status) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                if (i != null) {
                    if (status == 0) {
                        i.notifySetDeviceName(role, true);
                    }
                    else {
                        i.notifySetDeviceName(role, false);
                    }
                }
            }
        }
    }

    /**
     * Status already arrives as a boolean here, while notifySetKeyMap converts a byte.
     */
    public void notifyGetKeyMap(byte role, boolean status, List<LorvevelGestureInfo> gesture_info) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null)
                i.notifyGetKeyMap(role, status, gesture_info);
        }
    }

    /**
     * Same zero-means-success mapping as notifySetDeviceName.
     */
    public void notifySetKeyMap(byte role, byte status) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                if (status == 0) {
                    i.notifySetKeyMap(role, true);
                }
                else {
                    i.notifySetKeyMap(role, false);
                }
            }
        }
    }

    /**
     * Same zero-means-success mapping: a status of 0 reports true, anything else false.
     */
    public void notifyReloadNv(byte role, byte status) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                if (status == 0) {
                    i.notifyReloadNv(role, true);
                }
                else {
                    i.notifyReloadNv(role, false);
                }
            }
        }
    }


    /**
     * Unlike notifySetVaIndex, the caller supplies the boolean status, so it is forwarded
     * untouched.
     */
    public void notifyGetVaIndex(byte role, boolean status, byte index) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.notifyGetVaIndex(role, status, index);
            }
        }
    }


    /**
     * Same zero-means-success mapping as notifySetKeyMap.
     */
    public void notifySetVaIndex(byte role, byte status) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                if (status == 0) {
                    i.notifySetVaIndex(role, true);
                }
                else {
                    i.notifySetVaIndex(role, false);
                }
            }
        }
    }

    /**
     * Every listener receives the same array reference, so a listener that modifies it changes
     * what later listeners see.
     */
    public void notifyReadAncNv(byte[] ancData) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.notifyReadAncNv(ancData);
            }
        }
    }


    /**
     * The data array is shared across listeners in the same way as in notifyReadAncNv.
     */
    public void notifyAncAdaptiveStatus(byte mode, byte status, byte[] data, AgentPartnerEnum role) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.OnAncAdaptiveStatus(mode, status, data, role);
            }
        }
    }

    public void notifyBattery(byte role, byte level) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.OnBattery(role, level);
            }
        }
    }

    public void notifyIrOnOff(byte irStatus) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.notifyIrOnOff(irStatus);
            }
        }
    }

    /**
     * The response array reference is shared by all listeners, as in notifyReadAncNv.
     */
    public void notifyCustomResp(byte[] resp) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.notifyCustomResp(resp);
            }
        }
    }

    public void notifyA2dpInfo(A2dpInfo info) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.notifyA2dpInfo(info);
            }
        }
    }

    public void notifyFieldTrialRelatedNV(byte role, FieldTrialRelatedNV result) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.notifyFieldTrialRelatedNV(role, result);
            }
        }
    }

    public void notifyUpdateDeviceStatus(int moduleId, int statusCode) {
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.notifyUpdateDeviceStatus(moduleId, statusCode);
            }
        }
    }

    /**
     * Logs the status in hex before fan-out, so the log entry appears even when no listener is
     * registered.
     */
    public void notifySetShareModeStatus(byte status) {
        gLogger.d(TAG, "notifySetShareModeStatus: status= " + Converter.byte2HexStr(status));
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.notifySetShareModeStatus(status);
            }
        }
    }

    /**
     * Logs before fan-out, like notifySetShareModeStatus.
     */
    public void notifyShareModeState(byte state) {
        gLogger.d(TAG, "notifyShareModeState: state= " + Converter.byte2HexStr(state));
        for (LorvevelMmiListener i : mAddrListenerMap.values()) {
            if (i != null) {
                i.notifyShareModeState(state);
            }
        }
    }
}
