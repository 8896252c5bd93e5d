/*
 * Keeps one process-wide registry of LorvevelMmiListener callbacks, keyed by a tag the caller
 * chooses, and relays each device event to all of them. Callers get the shared instance from
 * getInstance, register with addListener before the events they care about arrive, and unregister
 * with removeListener or clearListener. Each notify method walks the map's current values on the
 * calling thread and calls the matching callback synchronously. A few reshape the data first: a
 * status byte of 0x00 becomes true, voice prompt codes are byte-swapped into hex strings, and an
 * AgentPartnerEnum becomes its byte id. An exception thrown by one listener escapes the loop, and
 * the listeners after it do not get that event.
 */
package com.lorvevel.libmmi;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LorvevelMmiListenerMgr {

    private static final String TAG = "LorvevelMmiListenerMgr";

    LorvevelLogger gLogger;

    /**
     * Created lazily on the first getInstance call and never reset, so every caller shares one
     * listener map.
     */
    private static LorvevelMmiListenerMgr gSingletonInstance = null;
    /**
     * Static lock that guards creation, so concurrent first calls build only one instance.
     */
    private static Object gSingletonLock = new Object();

    /**
     * ConcurrentHashMap lets the notify loops iterate without locking while listeners are added or
     * removed. Its iteration is weakly consistent, so a listener registered during a dispatch may
     * or may not get that event, and no ConcurrentModificationException is thrown.
     */
    private ConcurrentHashMap<String, LorvevelMmiListener> mAddrListenerMap;

    private LorvevelMmiListenerMgr() {
        gLogger = LorvevelLogger.getInstance();
        mAddrListenerMap = new ConcurrentHashMap<>();
    }


    public static LorvevelMmiListenerMgr getInstance() {
        synchronized (gSingletonLock){
            if(gSingletonInstance == null){
                gSingletonInstance = new LorvevelMmiListenerMgr();
            }
        }
        // Every caller has passed through the synchronized block before this read, so the field it
        // returns is already set.
        return gSingletonInstance;
    }

    public void addListener(String tag, LorvevelMmiListener listener) {
        // Locking on this makes the containsKey check and the put one step, so two callers adding
        // the same tag at once cannot both register.
        synchronized (this) {
            // A null tag or listener is dropped silently here, because ConcurrentHashMap throws
            // NullPointerException on a null key or value.
            if (tag == null || listener == null) return;

            // The first listener registered under a tag wins. A second add with the same tag is
            // ignored rather than replacing the first, so a caller must remove the tag before
            // registering a different listener.
            if (mAddrListenerMap.containsKey(tag)) return;

            gLogger.d(TAG, "addListener: tag = " + tag);
            mAddrListenerMap.put(tag, listener);
        }
    }

    public void removeListener(String tag) {
        gLogger.d(TAG, "removeListener: tag = " + tag);
        synchronized (this) {
            // A null tag returns quietly, and removing a tag that was never added does nothing.
            if (tag == null) return;

            mAddrListenerMap.remove(tag);
            gLogger.d(TAG, "removed");
        }
    }

    public void clearListener() {
        gLogger.d(TAG, "clearListener");
        synchronized (this) {
            // Drops every listener whatever its tag, so events sent afterwards reach no one until
            // listeners are added again.
            mAddrListenerMap.clear();
            gLogger.d(TAG, "cleared");
        }
    }

    public void notifyAgentIsRight(boolean isRight) {
        // Every notify method shares this dispatch shape. It iterates the current values and calls
        // each listener directly on the caller's thread, in the map's unspecified order, so a slow
        // listener delays the ones after it.
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyAgentIsRight(isRight);
            }
        }
    }

    /**
     * Feeds the boolean change callback onGameModeStateChanged, while notifyGameModeState below
     * passes the raw state byte to a separate callback.
     */
    public void notifyGameModeStatueChanged(boolean isEnabled) {
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.onGameModeStateChanged(isEnabled);
            }
        }
    }

    public void notifyGameModeState(byte state) {
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyGameModeState(state);
            }
        }
    }

    public void notifyPartnerExisting(boolean isExisting) {
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyPartnerIsExisting(isExisting);
            }
        }
    }

    public void notifyGetPassThruGain(short gain) {
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyGetPassThruGain(gain);
            }
        }
    }

    public void notifySetAncPassThruGain(short gain){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifySetAncPassThruGain(gain);
            }
        }
    }
    public void notifyAppListenersSuccess(String stageName) {
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.OnRespSuccess(stageName);
            }
        }
    }
    public void notifyFindMeState(byte state){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.OnFindMeState(state);
            }
        }
    }

    public void notifyBattery(byte role, byte value){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.OnBattery(role, value);
            }
        }
    }
    public void notifyAncTurnOn(byte state){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.OnAncTurnOn(state);
            }
        }
    }
    public void notifyPassThrough(byte state){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.OnPassThrough(state);
            }
        }
    }
    public void notifyAncTurnOff(byte state){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.OnAncTurnOff(state);
            }
        }
    }
    public void notifyQueryVpLanguage(byte[] vpRaw){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                // The list is built inside the loop, so each listener gets its own list and a
                // change one listener makes does not reach the others. With no listeners, vpRaw is
                // never read.
                List<String> vpList = new ArrayList<>();
                // Steps through vpRaw two bytes at a time, and an empty array gives an empty list.
                // With an odd length, vpRaw[i+1] runs past the end on the last step and throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < vpRaw.length; i+=2) {
                    // Swaps each pair so the second byte leads, e.g. raw bytes 0x09 then 0x04
                    // become {0x04, 0x09} before hex conversion, giving one string per pair.
                    byte[] tmp = {vpRaw[i+1], vpRaw[i]};
                    vpList.add(Converter.bytes2HexStrWithoutSeparator(tmp));
                }
                listener.notifyQueryVpLanguage(vpList);
            }
        }
    }

    public void notifyQueryVpIndex(byte index){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyGetVpIndex(index);
            }
        }
    }
    public void notifySetVpIndex(byte status){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                // Only 0x00 maps to true, and any other value, such as 0x01 or 0xFF, maps to
                // false. notifySetVaIndex, notifySetKeyMap, notifyReloadNv and notifySetDeviceName
                // apply the same test to their byte.
                if(status == 0x00){
                    listener.notifySetVpIndex(true);
                }else{
                    listener.notifySetVpIndex(false);
                }
            }
        }
    }
    public void notifyAncStatus(byte mode, short gain){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyAncStatus(mode, gain);
            }
        }
    }

    public void notifyAudioPath(byte audioPath){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.onAudioPathChanged(audioPath);
            }
        }
    }
    public void notifySetAudioPath(byte status){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifySetAudioPath(status);
            }
        }
    }
    public void notifyGetVaIndex(byte role, boolean isBusy, byte status){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyGetVaIndex(role, isBusy, status);
            }
        }
    }
    public void notifySetVaIndex(byte role, byte isBusy){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                // The byte passed in as isBusy is tested the same way, so a zero byte is reported
                // to listeners as true.
                if(isBusy == 0x00){
                    listener.notifySetVaIndex(role, true);
                }else{
                    listener.notifySetVaIndex(role, false);
                }
            }
        }
    }
    public void notifyGetKeyMap(byte role, boolean isBusy, List<LorvevelGestureInfo> gesture_info){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyGetKeyMap(role, isBusy, gesture_info);
            }
        }
    }
    public void notifySetKeyMap(byte role, byte status) {
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                if(status == 0x00){
                    listener.notifySetKeyMap(role, true);
                }else{
                    listener.notifySetKeyMap(role, false);
                }
            }
        }
    }
    public void notifyReloadNv(byte role, byte status){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                if(status == 0x00){
                    listener.notifyReloadNv(role, true);
                }else{
                    listener.notifyReloadNv(role, false);
                }
            }
        }
    }
    public void notifyGetAntennaInfo(byte role, AntennaInfo info){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyGetAntennaInfo(role, info);
            }
        }
    }

    public void notifyA2dpInfo(A2dpInfo info){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyA2dpInfo(info);
            }
        }
    }

    public void notifyFieldTrialRelatedNV(byte role, FieldTrialRelatedNV result) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyFieldTrialRelatedNV(role, result);
            }
        }
    }

    public void onResponseTimeout(){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    public void notifyAncAdaptiveStatus(byte mode,byte status,byte[] cmdStatus, AgentPartnerEnum role){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                // The same cmdStatus array instance goes to every listener, so a change one
                // listener makes to it is visible to the listeners called after it.
                listener.OnAncAdaptiveStatus(mode, status,cmdStatus, role);
            }
        }
    }
    public void notifyAncCalibrationFailed(AgentPartnerEnum role){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.OnAncCalibrationFailed(role);
            }
        }
    }

    public void notifyFwInfo(AgentPartnerEnum role, String companyStr, String stringMdl){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                // role.getId() turns the enum into the byte role that listeners receive. A null
                // role throws NullPointerException, but only when at least one listener is
                // registered, because the call sits inside the loop.
                listener.notifyFwInfo(role.getId(), companyStr, stringMdl);
            }
        }
    }

    public void notifyFwVersion(AgentPartnerEnum role, String version){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                // Same role conversion and null behaviour as notifyFwInfo, with the version string
                // passed through unchanged.
                listener.notifyFwVersion(role.getId(), version);
            }
        }
    }

    public void onStopped(String stageName) {
        // Logged before the loop, so the stage name is recorded even when no listener is
        // registered.
        gLogger.d(TAG, "onStopped: "+ stageName);
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.onStopped(stageName);
            }
        }
    }

    public void notifySdkVersion(String sdkversion){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifySdkVersion(sdkversion);
            }
        }
    }

    public void notifyDeviceName(byte role, boolean isLeRole, boolean isAdv, String deviceName){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyDeviceName(role, isLeRole,isAdv,deviceName);
            }
        }
    }
    public void notifySetDeviceName(byte role, byte status){
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if (listener != null){
                if(listener != null) {
                    if(status == 0x00){
                        listener.notifySetDeviceName(role, true);
                    }else{
                        listener.notifySetDeviceName(role, false);
                    }
                }
            }
        }
    }

    public void notifyDeviceAddr(byte role, boolean isClassic, String deviceAddr) {
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyDeviceAddr(role, isClassic,deviceAddr);
            }
        }
    }

    /**
     * @param ancData, raw data read from earbuds.
     */
    public void notifyReadAncNv(byte[] ancData) {
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                // The raw NV bytes are handed over as the same array to each listener in turn.
                listener.notifyReadAncNv(ancData);
            }
        }
    }

    public void notifyUpdateDeviceStatus(int statusId, int value) {
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyUpdateDeviceStatus(statusId, value);
            }
        }
    }

    public void notifyIrOnOff(byte irStatus) {
        // Logs the status in hex before dispatch, so the value is recorded even when no listener
        // is registered; notifyTouchOnOff does the same.
        gLogger.d(TAG, "notifyIrOnOff: " + Converter.byte2HexStr(irStatus));
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyIrOnOff(irStatus);
            }
        }
    }

    public void notifyTouchOnOff(byte touchStatus) {
        gLogger.d(TAG, "notifyTouchOnOff: " + Converter.byte2HexStr(touchStatus));
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyTouchOnOff(touchStatus);
            }
        }
    }

    public void notifyCustomResp(byte[] resp) {
        // The whole response is logged as hex first, then the same array is given to each
        // listener.
        gLogger.d(TAG, "notifyCustomResp: " + Converter.byte2HexStr(resp));
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyCustomResp(resp);
            }
        }
    }

    public void notifyRhoDone(boolean isOk, int agentChannel) {
        // Logs the outcome and agent channel before dispatch so the result is recorded regardless
        // of listeners.
        gLogger.d(TAG, "notifyRhoDone: status= " + isOk + ", agentChannel= " + agentChannel);
        for(LorvevelMmiListener listener : mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyRhoDone(isOk, agentChannel);
            }
        }
    }
}
