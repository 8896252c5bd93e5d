/*
 * Public methods store their arguments in a string-keyed HashMap inside a FlowObj and queue it
 * with LorvevelSDK.addFlow. execFlow routes a queued flow by its enum to a do* method, which
 * unpacks the map and calls mLorvevelMmiMgr1568, mLorvevelAncMgr or the inherited mLorvevelMmiMgr.
 * Device callbacks check LorvevelSDK.mRunningFlow, build a LorvevelBaseMsg and finish through the
 * update*Result methods. mEarCanalCompensationInfo, mStopAncUserTriggerResult and the static
 * KeyActionInfo gesture lists carry state between these steps. Device ANC filter indices are
 * translated to and from UI filter ordinals, and the ANC settings are packed into a 12-byte NV
 * record.
 */
package com.lorvevel.sdk;

import com.lorvevel.libanc.LorvevelAncListener;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AdaptiveAncLogInfo;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libmmi1568.LorvevelMmiListener1568;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Device control for AB1568. It queues its own flows through the 1568 MMI and ANC managers and
 * passes other flows to the parent. It also answers their callbacks against
 * LorvevelSDK.mRunningFlow.
 */
public class AB1568DeviceControl extends AB155xDeviceControl implements LorvevelMmiListener1568,
                                                                   LorvevelAncListener {

    // for manage AB1568 channel
    LorvevelMmiMgr1568 mLorvevelMmiMgr1568;
    /**
     * The ANC manager carries the user-trigger, ear-canal-compensation, environment-detection and
     * user-unaware requests. Share mode, touch, auto play/pause, auto power off, sidetone and the
     * ANC NV read go through mLorvevelMmiMgr1568 instead. Both fields are package-private and are
     * also exposed through the getters below.
     */
    LorvevelAncMgr     mLorvevelAncMgr;

    // for anc user trigger
    private final String ANC_USER_TRIGGER_INPUT_PATH = "ANC_USER_TRIGGER_INPUT_PATH";
    /**
     * Parameter-map keys. The do* methods cast each stored Object straight back to String,
     * Integer, byte[] or short, so every value must be read with the same boxed type it was stored
     * with.
     */
    private final String ANC_USER_TRIGGER_OUTPUT_PATH = "ANC_USER_TRIGGER_OUTPUT_PATH";
    /**
     * The four update keys are read in three places: updateAncUserTriggerCoef stores them,
     * doUpdateAncUserTriggerCoef reads them to build the request, and OnAncTurnOn reads them again
     * to echo them back. Renaming one key means changing all three places.
     */
    private final String LEFT_USER_UNAWARE_THRESHOLD = "LEFT_USER_UNAWARE_THRESHOLD";
    private final String RIGHT_USER_UNAWARE_THRESHOLD = "RIGHT_USER_UNAWARE_THRESHOLD";
    private final String LEFT_USER_TRIGGER_COEF = "LEFT_USER_TRIGGER_COEF";
    private final String RIGHT_USER_TRIGGER_COEF = "RIGHT_USER_TRIGGER_COEF";

    // for sidetone
    private final String KEY_SIDETONE_LEVEL = "KEY_SIDETONE_LEVEL";

    // for environment detection
    private final String KEY_ENVIRONMENT_DETECTION_STATUS = "KEY_ENVIRONMENT_DETECTION_STATUS";

    // for user unaware status
    private final String KEY_USER_UNAWARE_STATUS = "KEY_USER_UNAWARE_STATUS";

    // for Ear Canal Compensation
    private final String EAR_CANAL_COMPENSATION_STATUS = "EAR_CANAL_COMPENSATION_STATUS";
    /**
     * Shared across one ear-canal flow. doGetEarCanalCompensationStatus replaces it with a fresh
     * object, and notifyAncStatus and notifyEarCanalCompensationStatus fill it. OnAncTurnOn then
     * sets its filter. Its filter fields hold UI ordinals, not device indices. It stays null until
     * the first get or set flow runs, and the callbacks use it directly, so a do* method must have
     * created it first.
     */
    private LorvevelEarCanalCompensationInfo mEarCanalCompensationInfo = null;

    public LorvevelMmiMgr1568 getLorvevelMmiMgr1568() {
        return mLorvevelMmiMgr1568;
    }

    /**
     * stopAncUserTrigger reaches the ANC manager through this getter on the SDK's current device
     * control, rather than through this object's own field.
     */
    public LorvevelAncMgr getLorvevelAncMgr() {
        return mLorvevelAncMgr;
    }

    /**
     * Device-side ANC filter indices: 0 is off, 1 to 4 are ANC filters and 9 to 11 are
     * pass-through filters. Both queryCustomFilter overloads translate these into UI_ANC_FILTER
     * ordinals, and queryLorvevelFilterAndSetSetting translates back. An index of 5 to 8, or above
     * 11, has no constant here and maps to 0.
     */
    private class AB1568_ANC_INDEX{
        public static final int ANC_OFF              = 0;
        public static final int ANC_FILTER_1         = 1;
        public static final int ANC_FILTER_2         = 2;
        public static final int ANC_FILTER_3         = 3;
        public static final int ANC_FILTER_4         = 4;
        public static final int PASSTHRU_FILTER_1    = 9;
        public static final int PASSTHRU_FILTER_2    = 10;
        public static final int PASSTHRU_FILTER_3    = 11;
    }

    /**
     * Builds both managers on the same inherited target address, host and link parameter and
     * registers this object with each. Their callbacks are therefore delivered to the notify* and
     * OnAncTurnOn overrides below.
     */
    public AB1568DeviceControl(LorvevelConnector connector) {
        super(connector);

        // Assigned before the addListener calls because TAG is their first argument. Assigning it
        // later would register this object under whatever value TAG held before.
        TAG = "AB1568DeviceControl";

        // instantiate mmi manager
        mLorvevelMmiMgr1568 = new LorvevelMmiMgr1568(mTargetAddr, mAbstractHost, mLinkParam);
        mLorvevelMmiMgr1568.addListener(TAG, this);
        mLorvevelMmiMgr1568.setMgrStopWhenFail(true);

        // instantiate anc manager
        mLorvevelAncMgr = new LorvevelAncMgr(mTargetAddr, mAbstractHost, mLinkParam);
        mLorvevelAncMgr.addListener(TAG, this);
        mLorvevelAncMgr.setMgrStopWhenFail(true);

    }

    /**
     * Returns true for every enum handled here, even when the do* method cancels the flow itself.
     * Only enums that fall to default return the parent's result. Adding a new flow therefore
     * needs both a value in LorvevelSDK.FLOW_ENUM and a case here.
     */
    @Override
    protected boolean execFlow(FlowObj flowObj) {

        gLogger.d(TAG, "execFlow");

        // if process this flow successfully
        boolean ret = true;

        switch (flowObj.getFlowEnum()) {
            case GET_SHARE_MODE_STATE:
                doGetShareModeState(flowObj);
                break;
            case SET_SHARE_MODE:
                doSetShareMode(flowObj);
                break;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(flowObj);
                break;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(flowObj);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(flowObj);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(flowObj);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(flowObj);
                break;
            case GET_AUTO_POWER_OFF_STATUS:
                doGetAutoPowerOffStatus(flowObj);
                break;
            case SET_AUTO_POWER_OFF_STATUS:
                doSetAutoPowerOffStatus(flowObj);
                break;
            case GET_SIDETONE_LEVEL:
                doGetSidetoneLevel(flowObj);
                break;
            case SET_SIDETONE_LEVEL:
                doSetSidetoneLevel(flowObj);
                break;
            // The start, stop, restore and update user-trigger flows are all created with message
            // id ANC_USER_TRIGGER_STATUS. The callbacks tell them apart only by the running flow's
            // enum.
            case START_ANC_USER_TRIGGER:
                doStartAncUserTrigger(flowObj);
                break;
            case STOP_ANC_USER_TRIGGER:
                doStopAncUserTrigger(flowObj);
                break;
            case RESTORE_ANC_USER_TRIGGER_COEF:
                doRestoreAncUserTriggerCoef(flowObj);
                break;
            case UPDATE_ANC_USER_TRIGGER_COEF:
                doUpdateAncUserTriggerCoef(flowObj);
                break;
            case GET_EAR_CANAL_COMPENSATION_STATUS:
                doGetEarCanalCompensationStatus(flowObj);
                break;
            case SET_EAR_CANAL_COMPENSATION_STATUS:
                doSetEarCanalCompensationStatus(flowObj);
                break;
            case GET_ENVIRONMENT_DETECTION_INFO:
                doGetEnvironmentDetectionInfo(flowObj);
                break;
            case GET_ENVIRONMENT_DETECTION_STATUS:
                doGetEnvironmentDetectionStatus(flowObj);
                break;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                doSetEnvironmentDetectionStatus(flowObj);
                break;
            case GET_USER_UNAWARE_STATUS:
                doGetUserUnawareStatus(flowObj);
                break;
            case SET_USER_UNAWARE_STATUS:
                doSetUserUnawareStatus(flowObj);
                break;
            default:
                // Any enum not listed above, such as GET_GESTURE_STATUS whose answer
                // notifyGetKeyMap handles, is executed by AB155xDeviceControl.
                ret = super.execFlow(flowObj);
                break;
        }

        return ret;
    }

    /*
     * API for share mode.
     */
    @Override
    public void getShareModeState(LorvevelDeviceListener listener) {
        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SHARE_MODE_STATE,
                                      LorvevelMessageID.SHARE_MODE_STATE,
                                      listener);

        // add GET_SHARE_MODE_STATE flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * Stores the on/off byte under SHARE_MODE_ONOFF. The acknowledgement is handled by
     * notifySetShareModeStatus, which fails the flow on any nonzero status.
     */
    @Override
    public void setShareMode(byte shareModeOnOff, LorvevelDeviceListener listener) {
        // create parameter
        HashMap<String, Object> param = new HashMap<>();
        param.put("SHARE_MODE_ONOFF", shareModeOnOff);

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SHARE_MODE,
                                      LorvevelMessageID.SHARE_MODE_STATE,
                                      param,
                                      listener);

        // add SET_SHARE_MODE flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * @brief get share mode state actually
     */
    public void doGetShareModeState(FlowObj flowObj) {
        // Only issues the request. notifyShareModeState turns the state byte into the reply, and
        // it also forwards reports that arrive while no flow is running.
        gLogger.d(TAG, "doGetShareModeState-begin");

        // Get mode notify
        mLorvevelMmiMgr1568.getShareModeState();

        gLogger.d(TAG, "doGetShareModeState-end");
    }

    /**
     * @brief set share mode actually
     */
    public void doSetShareMode(FlowObj flowObj) {
        gLogger.d(TAG, "doSetShareMode-begin");

        // The cast unboxes the Byte that setShareMode autoboxed. The key literal must match the
        // one used there, or the lookup yields null and unboxing it throws NullPointerException.
        byte shareModeOnOff = (byte) flowObj.getParameter().get("SHARE_MODE_ONOFF");

        // set mode
        mLorvevelMmiMgr1568.setShareMode(shareModeOnOff);

        // end
        gLogger.d(TAG, "doSetShareMode-end");
    }

    @Override
    public void getTouchStatus(LorvevelDeviceListener listener) {
        // create flow object
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.GET_TOUCH_STATUS,
                LorvevelMessageID.TOUCH_STATUS,
                listener);

        // add GET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void setTouchStatus(int touchOnOff, LorvevelDeviceListener listener) {
        // create parameter
        HashMap<String, Object> param = new HashMap<>();
        // Stored as an Integer, which doSetTouchStatus unboxes with an (int) cast.
        param.put("TOUCH_STATUS", touchOnOff);

        // create flow object
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_TOUCH_STATUS,
                LorvevelMessageID.TOUCH_STATUS,
                param,
                listener);

        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void doGetTouchStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doGetTouchStatus-begin");
        // notifyTouchOnOff reports the state and fails the flow when the byte is -1.
        mLorvevelMmiMgr1568.getTouchStatus();
        gLogger.d(TAG, "doGetTouchStatus-end");
    }

    @Override
    public void doSetTouchStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doSetTouchStatus-begin");
        int touchStatus = (int)mmiFlowObj.getParameter().get("TOUCH_STATUS");
        // Only 0 and 1 reach the manager, mapped to false and true. Any other value issues no
        // request, and nothing in this method replies to the flow.
        if (touchStatus == 0) {
            mLorvevelMmiMgr1568.setTouchStatus(false);
        } else if (touchStatus == 1) {
            mLorvevelMmiMgr1568.setTouchStatus(true);
        }
        gLogger.d(TAG, "doSetTouchStatus-end");
    }

    /*
     * API for auto play pause enable.
     */
    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {

        gLogger.d(TAG, "getAutoPlayPauseStatus");

        // create flow object
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.GET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE,
                listener);

        // add GET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {

        gLogger.d(TAG, "setAutoPlayPauseStatus: enableOrNot=" + enableOrNot);

        // create parameter
        HashMap<String, Object> param = new HashMap<>();
        // Stored as a Boolean and unboxed by the (boolean) cast in doSetAutoPlayPauseStatus; the
        // key literal must match there.
        param.put("AUTO_PAUSE_ONOFF", enableOrNot);

        // create flow object
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE,
                param,
                listener);

        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void doGetAutoPlayPauseStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doGetAutoPlayPauseStatus-begin");
        mLorvevelMmiMgr1568.getAutoPlayPauseStatus();
        gLogger.d(TAG, "doGetAutoPlayPauseStatus-end");
    }

    /**
     * @brief set auto pause status actually
     */
    @Override
    public void doSetAutoPlayPauseStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doSetAutoPlayPauseStatus-begin");
        boolean onOff = (boolean)mmiFlowObj.getParameter().get("AUTO_PAUSE_ONOFF");
        mLorvevelMmiMgr1568.setAutoPlayPauseStatus(onOff);
        gLogger.d(TAG, "doSetAutoPlayPauseStatus-end");
    }

    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener listener) {

        gLogger.d(TAG, "getAutoPowerOffStatus");

        // create flow object
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.GET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF,
                listener);

        // add GET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void setAutoPowerOffStatus(int autoPowerOff, LorvevelDeviceListener listener) {

        gLogger.d(TAG, "setAutoPowerOffStatus: autoPowerOff=" + autoPowerOff);

        // create parameter
        HashMap<String, Object> param = new HashMap<>();
        // The interval is in minutes at this point. doSetAutoPowerOffStatus converts it to
        // seconds, and notifySetAutoPowerOffStatus echoes this same minute value back to the
        // caller.
        param.put("AUTO_POWER_OFF_INTERVAL", autoPowerOff);

        // create flow object
        FlowObj flowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF,
                param,
                listener);

        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * @brief get auto power off status actually
     */
    public void doGetAutoPowerOffStatus(FlowObj flowObj) {

        // notifyAutoPowerOffStatus divides the device's time by 60 before replying, which reverses
        // the multiplication by 60 applied in doSetAutoPowerOffStatus.
        gLogger.d(TAG, "doGetAutoPowerOffStatus-begin");

        // call the mmi mgr method
        mLorvevelMmiMgr1568.getAutoPowerOffStatus();

        gLogger.d(TAG, "doGetAutoPowerOffStatus-end");
    }

    /**
     * @brief set  auto power off status actually
     */
    public void doSetAutoPowerOffStatus(FlowObj flowObj) {

        gLogger.d(TAG, "doSetAutoPowerOffStatus-begin");

        // get the minutes
        int interval = (int)flowObj.getParameter().get("AUTO_POWER_OFF_INTERVAL");
        // Example: 5 minutes becomes 300 seconds, and 0 stays 0. The int multiplication wraps for
        // inputs above 35791394 minutes, which can turn a large positive value negative.
        interval*=60; // convert to seconds
        // indicate auto power off or not from interval
        boolean isAutoOff;
        // Auto off is enabled only for a positive number of seconds. For 0 or a negative value,
        // false is sent along with that value as the interval.
        if (interval > 0) {isAutoOff = true;} else {isAutoOff = false;}

        // call the mmi mgr method
        mLorvevelMmiMgr1568.setAutoPowerOffStatus(isAutoOff,interval);
        gLogger.d(TAG, "doSetAutoPowerOffStatus-end");
    }

    @Override
    public void doSetGestureStatus(FlowObj flowObj) {

        gLogger.d(TAG, "doSetGestureStatus-begin");

        // Unchecked cast: the GESTURELIST parameter must hold a list of LorvevelGestureSettings.
        List<LorvevelGestureSettings> infolist = (List<LorvevelGestureSettings>)flowObj.getParameter().get("GESTURELIST");

        // variables for checking usage
        gLogger.d(TAG,"From API: gesture info = "+getGestureInfoListString(ConvertToGestureInfo(infolist)));
        // Both lists are logged before gToSetGestureSetting is overwritten below, so the log shows
        // the previously gotten settings next to the requested ones.
        gLogger.d(TAG,"Got Before: gesture info = "+getGestureInfoListString(KeyActionInfo.gGotGestureSetting));

        // The requested list is converted and stored in the static
        // KeyActionInfo.gToSetGestureSetting. Both the partner check and the merge below operate
        // on this list.
        KeyActionInfo.gToSetGestureSetting = ConvertToGestureInfo(infolist);

        // If partner does not exist, but the set gesture ID has partner channel, return cancel.
        if ((!mIsPartnerExisting)&&(!IsSetGestureToExistChannel(KeyActionInfo.gToSetGestureSetting))) {
            String error_msg = "SetGestureInfo to partner, but partner does not exist.";
            gLogger.d(TAG, "SetGestureStatus: "+error_msg);
            updateCancelResult(flowObj, error_msg);
            return ;
        }

        // combine gotten setting
        for (int i=0;i<KeyActionInfo.gGotGestureSetting.size();i++) {
            boolean to_add = true;
            for (int j=0;j<infolist.size();j++) {
                if (infolist.get(j).getGestureId() == KeyActionInfo.gGotGestureSetting.get(i).getGestureId()) {
                    to_add = false;
                    break;
                }
            }
            if (to_add)
                KeyActionInfo.gToSetGestureSetting.add(KeyActionInfo.gGotGestureSetting.get(i));
        }

        // variables for checking usage
        gLogger.d(TAG,"To set after Combined: gesture info = "+getGestureInfoListString(KeyActionInfo.gToSetGestureSetting));
        gLogger.d(TAG,"mIsPartnerExisting = "+ mIsPartnerExisting);

        // This goes through the inherited mLorvevelMmiMgr, not mLorvevelMmiMgr1568.
        mLorvevelMmiMgr.setKeyMap(true, mIsPartnerExisting); // set all gesture setting
        gLogger.d(TAG, "doSetGestureStatus-end");
    }

    @Override
    protected void readAncNV() {

        gLogger.d(TAG, "readAncNV");
        // ANC NV data is read through mLorvevelMmiMgr1568, while saveAncSettingToNv writes through
        // the inherited mLorvevelMmiMgr.
        mLorvevelMmiMgr1568.getAncData();
    }

    @Override
    protected void saveAncSettingToNv(){

        gLogger.d(TAG, "saveAncSettingToNv");
        byte[] saveAncData = generateWriteBackAncData();

        // The record is built from mSdkAncSettings at call time. For a new filter and gains to be
        // saved, the settings must already hold them, for example after
        // queryLorvevelFilterAndSetSetting.
        mLorvevelMmiMgr.saveAncData(saveAncData,  mIsPartnerExisting, 57824);
    }

    /*
    * API for sidetone.
    */
    public void getSidetoneLevel(LorvevelDeviceListener listener) {

        gLogger.d(TAG, "getSidetoneLevel");

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SIDETONE_LEVEL,
                LorvevelMessageID.SIDETONE_LEVEL,
                listener);

        // add GET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);

    }

    public void setSidetoneLevel(short level, LorvevelDeviceListener listener) {
        gLogger.d(TAG, "setSidetoneLevel: level=" + level);

        // create parameter
        HashMap<String, Object> param = new HashMap<>();
        // Stored as a Short, which doSetSidetoneLevel unboxes with a (short) cast under the same
        // key constant.
        param.put(KEY_SIDETONE_LEVEL, level);

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SIDETONE_LEVEL,
                LorvevelMessageID.SIDETONE_LEVEL,
                param,
                listener);

        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * @brief set sidetone level actually
     */
    public void doSetSidetoneLevel(FlowObj flowObj) {

        gLogger.d(TAG, "doSetSidetoneLevel-begin");

        // get the sidetone level
        short level = (short) flowObj.getParameter().get(KEY_SIDETONE_LEVEL);

        // notifySidetoneLevel answers with the level it receives from the device, not the level
        // that was requested.
        mLorvevelMmiMgr1568.setSidetoneLevel(level);

        gLogger.d(TAG, "doSetSidetoneLevel-end");

    }

    /**
     * @brief get sidetone level actually
     */
    public void doGetSidetoneLevel(FlowObj flowObj) {

        gLogger.d(TAG, "doGetSidetoneLevel-begin");

        mLorvevelMmiMgr1568.getSidetoneLevel();

        gLogger.d(TAG, "doGetSidetoneLevel-end");

    }

    @Override
    protected byte[] generateWriteBackAncData(){

        // Record layout: byte 0 is the enable flag, byte 1 the filter index, bytes 2–3 zero, bytes
        // 4–5 the ANC gain ×100, bytes 6–7 the pass-through gain ×100, and bytes 8–11 the ANC
        // mode. Byte order within each field is whatever Converter produces. Example: index 9, ANC
        // gain 0.5 and pass-through gain 0.25 give 1, 9, 0, 0, then 50, 25 and the mode.
        byte[] saveAncData = new byte[12];
        int lorvevelFilterIndex = mSdkAncSettings.getAncPassthruFilter();
        double ancGain = mSdkAncSettings.getAncGain();
        double passthruGain = mSdkAncSettings.getPassthruGain();
        int ancMode = mSdkAncSettings.getAncMode();

        //byte[0]
        if(lorvevelFilterIndex != 0x00) {
            // The flag is 1 for any nonzero index, so both ANC filters (1–4) and pass-through
            // filters (9–11) count as on. Only ANC_OFF writes 0.
            saveAncData[0] = 0x01;
        }else{
            saveAncData[0] = 0x00;
        }
        //byte[1]
        saveAncData[1] = (byte) lorvevelFilterIndex;
        //byte[2]&byte[3]
        saveAncData[2]=0x00;
        // new byte[12] already starts zeroed, so these two assignments leave the content
        // unchanged.
        saveAncData[3]=0x00;
        //byte[4]&byte[5]
        byte[] tmp = Converter.shortToBytes((short)(ancGain*100));
        // The gain is scaled by 100 and narrowed. The double-to-short cast truncates toward zero,
        // so -1.257 gives -125. A scaled value beyond the short range wraps: 400.0 becomes 40000
        // as an int, then -25536 as a short.
        saveAncData[4] = tmp[0];
        saveAncData[5] = tmp[1];
        //byte[6]&byte[7]
        tmp = Converter.shortToBytes((short)(passthruGain*100));
        saveAncData[6] = tmp[0];
        saveAncData[7] = tmp[1];
        //byte[8]&byte[9]&byte[10]&byte[11]
        tmp = Converter.intToByteArray(ancMode);
        // The ANC mode fills the last four bytes in the order returned by
        // Converter.intToByteArray.
        saveAncData[8] = tmp[0];
        saveAncData[9] = tmp[1];
        saveAncData[10] = tmp[2];
        saveAncData[11] = tmp[3];

        return saveAncData;
    }

    /**
     * @brief Map the current anc index of sdk to the ui level filter
     * @return ui level filter
     */
    @Override
    protected int queryCustomFilter(){

        int customFilter = 0;

        // Reads the current device index from mSdkAncSettings. An index without a case, such as 5,
        // leaves the result at its initial 0.
        switch (mSdkAncSettings.getAncPassthruFilter()){
            case AB1568_ANC_INDEX.ANC_OFF: customFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();break;
            case AB1568_ANC_INDEX.ANC_FILTER_1: customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();break;
            case AB1568_ANC_INDEX.ANC_FILTER_2: customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();break;
            case AB1568_ANC_INDEX.ANC_FILTER_3: customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();break;
            case AB1568_ANC_INDEX.ANC_FILTER_4: customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();break;
            case AB1568_ANC_INDEX.PASSTHRU_FILTER_1: customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();break;
            case AB1568_ANC_INDEX.PASSTHRU_FILTER_2: customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();break;
            case AB1568_ANC_INDEX.PASSTHRU_FILTER_3: customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();break;
            default:break;
        }

        return customFilter;
    }

    /**
     * @brief Check anc filter set from ui level to anc index of sdk
     * @return ANC ID of sdk
     */
    @Override
    protected int queryLorvevelFilterAndSetSetting(int customFilter,double gain){

        // Starts from the stored gains, so only the gain of the chosen filter family changes.
        int lorvevelFilterIndex = 0;
        double ancGain = mSdkAncSettings.getAncGain();
        double passthruGain = mSdkAncSettings.getPassthruGain();

        // values()[customFilter] throws ArrayIndexOutOfBoundsException for an ordinal outside the
        // enum, before any setting is written. Example: PassThrough2 with gain 0.8 gives index 10,
        // sets passthruGain to 0.8 and keeps the stored ancGain. OFF keeps both gains.
        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[customFilter]){
            case OFF: lorvevelFilterIndex = AB1568_ANC_INDEX.ANC_OFF;break;
            case ANC1: lorvevelFilterIndex = AB1568_ANC_INDEX.ANC_FILTER_1;ancGain = gain;break;
            case ANC2: lorvevelFilterIndex = AB1568_ANC_INDEX.ANC_FILTER_2;ancGain = gain;break;
            case ANC3: lorvevelFilterIndex = AB1568_ANC_INDEX.ANC_FILTER_3;ancGain = gain;break;
            case ANC4: lorvevelFilterIndex = AB1568_ANC_INDEX.ANC_FILTER_4;ancGain = gain;break;
            case PassThrough1: lorvevelFilterIndex = AB1568_ANC_INDEX.PASSTHRU_FILTER_1;passthruGain = gain;break;
            case PassThrough2: lorvevelFilterIndex = AB1568_ANC_INDEX.PASSTHRU_FILTER_2;passthruGain = gain;break;
            case PassThrough3: lorvevelFilterIndex = AB1568_ANC_INDEX.PASSTHRU_FILTER_3;passthruGain = gain;break;
            // An enum value without a case keeps index 0 and both stored gains.
            default:break;
        }
        // All five fields are written back even for OFF. setGain and setFilter record the UI-level
        // request, while each family's gain keeps its last value unless that family was chosen.
        mSdkAncSettings.setAncGain(ancGain);
        mSdkAncSettings.setPassthruGain(passthruGain);
        mSdkAncSettings.setAncPassthruFilter(lorvevelFilterIndex);
        mSdkAncSettings.setGain(gain);
        mSdkAncSettings.setFilter(customFilter);

        // The caller receives the device index, not the UI ordinal it passed in.
        return lorvevelFilterIndex;
    }

    /*
    * API for start anc user trigger flow
     */
    @Override
    public void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener){
        gLogger.d(TAG, "startAncUserTrigger-begin");

        // create parameter
        HashMap<String, Object> param = new HashMap<>();
        // settings must be non-null. Only the two paths are copied into the flow; the other fields
        // of settings are not used by the start flow.
        param.put(ANC_USER_TRIGGER_INPUT_PATH, settings.getInputPath());
        param.put(ANC_USER_TRIGGER_OUTPUT_PATH, settings.getOutputPath());

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.START_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                param,
                listener);

        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);

        gLogger.d(TAG, "startAncUserTrigger-end");
    }

    /**
     * @brief start anc user trigger actually
     */
    public void doStartAncUserTrigger(FlowObj flowObj) {

        gLogger.d(TAG, "doStartAncUserTrigger-begin");

        // get the input and output paths
        String input_path = (String) flowObj.getParameter().get(ANC_USER_TRIGGER_INPUT_PATH);
        String output_path = (String) flowObj.getParameter().get(ANC_USER_TRIGGER_OUTPUT_PATH);

        // Checks run in order, and the first failure cancels the flow with its own message: the
        // partner requirement, then AncUserTriggerUtils.init, then the parameter-file check. The
        // partner check fails only when the ANC manager requires a partner and LorvevelSDK reports
        // none.
        if((getLorvevelAncMgr().checkPartnerStatusBeforeAncUserTrigger()) && (!LorvevelSDK.getInst().gIsPartnerExisting)){
            String error_msg = "ANC user trigger init fail, please check partner is connected.";
            gLogger.d(TAG, "StartAncUserTrigger: "+error_msg);
            updateCancelResult(flowObj, error_msg);
            return ;
        }else if(!AncUserTriggerUtils.init(input_path,output_path)){
            // Appends AncUserTriggerUtils.gAncUserTriggerErrorMsg as it stands after the failed
            // init.
            String error_msg = "ANC user trigger init fail, " + AncUserTriggerUtils.gAncUserTriggerErrorMsg;
            gLogger.d(TAG, "StartAncUserTrigger: "+error_msg);
            updateCancelResult(flowObj, error_msg);
            return ;
        }else{
            // Result codes handled here: 0 passes, 1 cancels for a parameter error, and 2 cancels
            // for a version error.
            int check_file_st = AncUserTriggerUtils.checkInputParaFile();
            gLogger.e(TAG, "check_file_status " + check_file_st);
            String error_msg;
            switch (check_file_st){
                case 0:
                    break;
                case 1:
                    error_msg = "ANC user trigger init fail, parameters error in ut_para.txt file.";
                    updateCancelResult(flowObj,error_msg);
                    return;
                case 2:
                    error_msg = "ANC user trigger init fail, version error in ut_para.txt file.";
                    updateCancelResult(flowObj,error_msg);
                    return;
                // Any other code falls through, and the trigger starts as if the file check had
                // passed.
                default:
            }
        }

        // The outcome arrives in notifyAncUserTriggerResult, which replies only while
        // START_ANC_USER_TRIGGER is the running flow.
        mLorvevelAncMgr.startAncUserTrigger(mIsPartnerExisting,mIsAgentRight);

        gLogger.d(TAG, "doStartAncUserTrigger-end");
    }

    /**
     * Carries the stop outcome from stopAncUserTrigger, which performs the stop when called, to
     * doStopAncUserTrigger, which reports it when the queued flow runs. A second stop call before
     * the first flow runs overwrites the value.
     */
    private boolean mStopAncUserTriggerResult = false;
    @Override
    public void stopAncUserTrigger(LorvevelDeviceListener listener){

        gLogger.d(TAG, "stopAncUserTrigger-begin");

        // The stop is sent immediately, outside the flow queue, through the SDK's current device
        // control cast to AB1568DeviceControl. The cast throws ClassCastException if that control
        // is of another type.
        mStopAncUserTriggerResult = ((AB1568DeviceControl)LorvevelSDK.getInst().getLorvevelDeviceControl()).getLorvevelAncMgr().stopAncUserTrigger();

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.STOP_ANC_USER_TRIGGER,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                listener);
        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);

        gLogger.d(TAG, "stopAncUserTrigger-end");
    }

    /**
     * @brief stop anc user trigger actually
     */
    public void doStopAncUserTrigger(FlowObj flowObj) {

        gLogger.d(TAG, "doStopAncUserTrigger-begin");

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);

        // Reported with no device round trip: content true on success, or a cancel with a message
        // when the manager returned false.
        if(mStopAncUserTriggerResult){

            msg.setMsgContent(true);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        }else{

            String error_msg = "ANC user trigger isn't running.";
            updateCancelResult(flowObj, error_msg);
        }

        gLogger.d(TAG, "doStopAncUserTrigger-end");

    }

    /*
    * API for restore anc user trigger coef to factory
    */
    @Override
    public void restoreAncUserTriggerCoef(LorvevelDeviceListener listener){

        gLogger.d(TAG, "restoreAncUserTriggerCoef-begin");

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESTORE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                listener);

        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);

        gLogger.d(TAG, "restoreAncUserTriggerCoef-end");
    }

    /**
     * @brief restore the factory anc user trigger coef actually
     */
    public void doRestoreAncUserTriggerCoef(FlowObj flowObj) {

        gLogger.d(TAG, "doRestoreAncUserTriggerCoef-begin");

        // OnAncTurnOn reports completion while RESTORE_ANC_USER_TRIGGER_COEF is running, with
        // status 1 and the filter from AncUserTriggerUtils.gAncUserTriggerFilterIndex.
        mLorvevelAncMgr.updateAncUserTriggerResultAsFactory(mIsPartnerExisting);

        gLogger.d(TAG, "doRestoreAncUserTriggerCoef-end");
    }

    /*
    * API for update anc user trigger coef
     */
    @Override
    public void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener){
        gLogger.d(TAG, "updateAncUserTriggerCoef-begin");

        // create parameter
        HashMap<String, Object> param = new HashMap<>();
        // Offsets and coefficient arrays are stored as the getters return them.
        // doUpdateAncUserTriggerCoef and OnAncTurnOn cast them back to Integer and byte[], so a
        // getter of another type would fail there with ClassCastException.
        param.put(LEFT_USER_UNAWARE_THRESHOLD, settings.getLeftAncOffset());
        param.put(RIGHT_USER_UNAWARE_THRESHOLD, settings.getRightAncOffset());
        param.put(LEFT_USER_TRIGGER_COEF, settings.getLeftAncData());
        param.put(RIGHT_USER_TRIGGER_COEF, settings.getRightAncData());

        // create flow object
        FlowObj mmiFlowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.UPDATE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                param,
                listener);

        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(mmiFlowObj);

        gLogger.d(TAG, "updateAncUserTriggerCoef-end");
    }

    /**
     * @brief update anc user trigger coef actually
     */
    public void doUpdateAncUserTriggerCoef(FlowObj flowObj) {

        gLogger.d(TAG, "doUpdateAncUserTriggerCoef-begin");

        AncUserTriggerSettings settings = new AncUserTriggerSettings();

        settings.setLeftAncOffset((Integer)flowObj.getParameter().get(LEFT_USER_UNAWARE_THRESHOLD));
        settings.setRightAncOffset((Integer)flowObj.getParameter().get(RIGHT_USER_UNAWARE_THRESHOLD));
        settings.setLeftAncData((byte[])flowObj.getParameter().get(LEFT_USER_TRIGGER_COEF));
        settings.setRightAncData((byte[])flowObj.getParameter().get(RIGHT_USER_TRIGGER_COEF));

        // OnAncTurnOn replies for UPDATE_ANC_USER_TRIGGER_COEF with status 0. It echoes the same
        // four values from the running flow's parameters, not values read back from the device.
        mLorvevelAncMgr.updateAncUserTriggerCoef(mIsPartnerExisting,settings);

        gLogger.d(TAG, "doUpdateAncUserTriggerCoef-end");
    }

    /*
    * API for get ear canal compensation status
     */
    @Override
    public void getEarCanalCompensationStatus(LorvevelDeviceListener listener){
        gLogger.d(TAG, "getEarCanalCompensationStatus-begin");

        // create flow object
        FlowObj mmiFlowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                listener);

        // add GET flow into queue
        LorvevelSDK.getInst().addFlow(mmiFlowObj);

        gLogger.d(TAG, "getEarCanalCompensationStatus-end");
    }

    /**
     * @brief get ear canal compensation status actually
     */
    public void doGetEarCanalCompensationStatus(FlowObj flowObj) {

        gLogger.d(TAG, "doGetEarCanalCompensationStatus-begin");

        // A fresh object for each get discards any on/off value stored by an earlier set flow.
        // notifyAncStatus and notifyEarCanalCompensationStatus fill it during this flow.
        mEarCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();

        // This request differs from the one in doSetEarCanalCompensationStatus only by the boolean
        // argument. The callbacks tell the two flows apart by the running flow's enum.
        mLorvevelAncMgr.getEarCanalCompensationStatus(true);

        gLogger.d(TAG, "doGetEarCanalCompensationStatus-end");
    }

    /*
    * API for set ear canal compensation status
    */
    @Override
    public void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo settings, LorvevelDeviceListener listener){
        gLogger.d(TAG, "setEarCanalCompensationStatus-begin");

        // create parameter
        HashMap<String, Object> param = new HashMap<>();
        param.put(EAR_CANAL_COMPENSATION_STATUS, settings);

        // create flow object
        FlowObj mmiFlowObj = new FlowObj(
                LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS,
                param,
                listener);

        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(mmiFlowObj);

        gLogger.d(TAG, "setEarCanalCompensationStatus-end");
    }

    /**
     * @brief set ear canal compensation status actually
     */
    public void doSetEarCanalCompensationStatus(FlowObj flowObj) {

        gLogger.d(TAG, "doSetEarCanalCompensationStatus-begin");

        // the info is only created by a get flow; a set may come first
        if (mEarCanalCompensationInfo == null) {
            mEarCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        }

        // Only the on/off value is copied from the caller's settings. The filter fields keep what
        // an earlier get left, and notifyEarCanalCompensationStatus refreshes them from the device
        // before a filter is chosen.
        mEarCanalCompensationInfo.setEarCanalCompensationOnOff(((LorvevelEarCanalCompensationInfo)flowObj.getParameter()
                .get(EAR_CANAL_COMPENSATION_STATUS)).getEarCanalCompensationOnOff());

        // The set starts by reading the compensation status. In the SET branch of
        // notifyEarCanalCompensationStatus, the device's answer and the stored on/off decide the
        // outcome. Example: on/off 1 with status 1 applies the target index; on/off 1 with status
        // 0 fails with the ear canal testing message; on/off 0 applies the default index.
        mLorvevelAncMgr.getEarCanalCompensationStatus(false);

        gLogger.d(TAG, "doSetEarCanalCompensationStatus-end");
    }

    @Override
    public void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        gLogger.d(TAG, "getEnvironmentDetectionInfo");

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO,
                LorvevelMessageID.ENVIRONMENT_DETECTION_INFO,
                listener);

        // add GET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * @brief get environment detection info actually
     */
    public void doGetEnvironmentDetectionInfo(FlowObj flowObj) {

        gLogger.d(TAG, "doGetEnvironmentDetectionInfo-begin");

        // need to get environment detection status first
        mLorvevelAncMgr.getEnvironmentDetectionStatus();

        // Both requests go out back to back. notifyEnvironmentDetectionStatus answers this flow
        // only on a nonzero status, leaving the success reply to notifyEnvironmentDetectionInfo.
        mLorvevelAncMgr.getEnvironmentDetectionInfo();

        gLogger.d(TAG, "doGetEnvironmentDetectionInfo-end");
    }

    @Override
    public void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        gLogger.d(TAG, "getEnvironmentDetectionStatus");

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS,
                listener);

        // add GET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * @brief get environment detection status actually
     */
    public void doGetEnvironmentDetectionStatus(FlowObj flowObj) {

        gLogger.d(TAG, "doGetEnvironmentDetectionStatus-begin");

        mLorvevelAncMgr.getEnvironmentDetectionStatus();

        gLogger.d(TAG, "doGetEnvironmentDetectionStatus-end");
    }


    @Override
    public void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener listener) {
        gLogger.d(TAG, "setEnvironmentDetectionStatus");

        // create parameter
        HashMap<String, Object> param = new HashMap<>();
        param.put(KEY_ENVIRONMENT_DETECTION_STATUS, status);

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS,
                LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS,
                param,
                listener);

        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * @brief set environment detection status actually
     */
    public void doSetEnvironmentDetectionStatus(FlowObj flowObj) {
        gLogger.d(TAG, "doSetEnvironmentDetectionStatus-begin");

        int status = (int)flowObj.getParameter().get(KEY_ENVIRONMENT_DETECTION_STATUS);
        // Only 0 and 1 reach the manager. Any other value issues no request, and this method sends
        // no reply for it.
        if (status == 0) {
            mLorvevelAncMgr.setEnvironmentDetectionStatus(false);
        } else if (status == 1) {
            mLorvevelAncMgr.setEnvironmentDetectionStatus(true);
        }

        gLogger.d(TAG, "doSetEnvironmentDetectionStatus-end");
    }

    @Override
    public void setUserUnawareStatus(int status, LorvevelDeviceListener listener) {
        gLogger.d(TAG, "setUserUnawareStatus: status=" + status);

        // create parameter
        HashMap<String, Object> param = new HashMap<>();
        param.put(KEY_USER_UNAWARE_STATUS, status);

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_USER_UNAWARE_STATUS,
                LorvevelMessageID.ANC_USER_UNAWARE_STATUS,
                param,
                listener);

        // add SET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * @brief set user unaware status actually
     */
    public void doSetUserUnawareStatus(FlowObj flowObj) {
        gLogger.d(TAG, "doSetUserUnawareStatus-begin");

        int status = (int)flowObj.getParameter().get(KEY_USER_UNAWARE_STATUS);
        // As with the environment detection status, only 0 and 1 are sent, and other values issue
        // no request.
        if (status == 0) {
            mLorvevelAncMgr.setUserUnawareStatus(false);
        } else if (status == 1) {
            mLorvevelAncMgr.setUserUnawareStatus(true);
        }

        gLogger.d(TAG, "doSetUserUnawareStatus-end");
    }

    @Override
    public void getUserUnawareStatus(LorvevelDeviceListener listener) {
        gLogger.d(TAG, "getUserUnawareStatus");

        // create flow object
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_USER_UNAWARE_STATUS,
                LorvevelMessageID.ANC_USER_UNAWARE_STATUS,
                listener);

        // add GET flow into queue
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * @brief get user unaware status actually
     */
    public void doGetUserUnawareStatus(FlowObj flowObj) {
        gLogger.d(TAG, "doGetUserUnawareStatus-begin");
        // notifyUserUnawareStatus replies without checking which flow is running.
        mLorvevelAncMgr.getUserUnawareStatus();
        gLogger.d(TAG, "doGetUserUnawareStatus-end");
    }

    /**
     * @brief report environment detection info
     */
    @Override
    public void notifyUpdateDeviceData(int moduleId, Object obj) {

        // Unsolicited path. Only the environment-detection module id is handled and other ids are
        // ignored. The result goes to updateGlobalResult whether or not a flow is running.
        if(moduleId == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()){
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            // For this module id, obj must be an EnvironmentDetectionInfo; otherwise the cast
            // throws ClassCastException.
            EnvironmentDetectionInfo info = (EnvironmentDetectionInfo)obj;

            LorvevelEnvironmentDetectionInfo result;
            // The two stationary-noise values are passed in opposite order depending on
            // mIsAgentRight. The fourth argument gets the partner's noise when the agent is right
            // and the agent's noise otherwise, so each argument position follows a fixed side
            // rather than the agent/partner role.
            if(mIsAgentRight){
               result = new LorvevelEnvironmentDetectionInfo(
                       info.getLevel(),info.getFFGain(),info.getFBGain(),
                       info.getPartnerStationaryNoise(),info.getAgentStationaryNoise());
            }else{
               result = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),info.getFFGain(),info.getFBGain(),
                        info.getAgentStationaryNoise(),info.getPartnerStationaryNoise());
            }

            msg.setMsgContent(result);

            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

    }

    /**
     * @brief set share mode callback
     */
    @Override
    public void notifySetShareModeStatus(byte status) {
        gLogger.d(TAG,"notifySetShareModeStatus: "+Converter.byte2HexStr(status));

        // if mrunning flow is null => received answer from other device
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG,"mRunningFlow == null");
            return ;
        }

        // Any nonzero status fails the flow with the status shown in hex. Only 0x00 produces the
        // STATE_SET_SUCCESS reply.
        if (status != 0x00) {
            String error_msg = "Failed to set share mode: status= " + Converter.byte2HexStr(status);
            updateFailResult(LorvevelSDK.mRunningFlow,error_msg);
        } else {
            LorvevelShareModeInfo info = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);

            // create message which will be returned to user
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            msg.setMsgContent(info);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * @brief share mode state callback
     */
    @Override
    public void notifyShareModeState(byte state) {
        // The state byte goes into LorvevelShareModeInfo without range checks, so any value the
        // device sends is passed on to the caller.
        gLogger.d(TAG,"notifyShareModeState: "+Converter.byte2HexStr(state));

        // create msg content
        LorvevelShareModeInfo info = new LorvevelShareModeInfo(state);

        // create message which will be returned to user
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(info);

        // if mrunning flow is null => received answer from other device, update global
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG,"mRunningFlow == null");
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public void notifyGetKeyMap(byte role, boolean status, List<LorvevelGestureInfo> gesture_info) {

        gLogger.d(TAG,"notifyGetKeyMap");

        // if mrunning flow is null => received answer from other device
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG,"mRunningFlow == null");
            return ;
        }

        // Only GET_GESTURE_STATUS is answered. Key-map replies during other flows, such as the set
        // issued by doSetGestureStatus, produce no result here.
        if (LorvevelSDK.mRunningFlow !=null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS) {

            // With a partner present, only the partner's reply finishes the flow; without one, the
            // agent's reply does. A reply with any other role id is ignored. The reply data come
            // from KeyActionInfo.gGotGestureSetting rather than from this callback's list.
            boolean is_report = false;
            if (role == AgentPartnerEnum.AGENT.getId()) {
                if (!mIsPartnerExisting) {
                    is_report = true;
                }
            } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                is_report = true;
            }

            if (is_report == true) {

                // A false status fails the flow before any gesture is looked up.
                if (!status) {
                    String error_msg = "GetGestureInfo has wrong status = " + status;
                    gLogger.d(TAG, "notifyGetGestureInfo: "+error_msg);
                    updateFailResult(LorvevelSDK.mRunningFlow,error_msg);
                    return;
                }

                // The running flow's GESTURE parameter selects the answer: 0xFF returns every
                // gotten entry, 0xFE the even ids, 0xFD the odd ids, and any other value that
                // exact id. The cast requires an Integer.
                int get_gestureID = (int) LorvevelSDK.mRunningFlow.getParameter().get("GESTURE");

                List<LorvevelGestureInfo> rtn_list = new ArrayList<>();
                // This branch succeeds even when gGotGestureSetting is empty, unlike the filtered
                // branches, which fail on an empty result.
                if (get_gestureID == 0xFF) {
                    // Get all gesture info
                    gLogger.d(TAG,"GetGestureInfo: return all gesture info = "+getGestureInfoListString(KeyActionInfo.gGotGestureSetting));
                    LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.gGotGestureSetting));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                } else if (get_gestureID == 0xFE) {
                    // Get the info of all even gesture ids
                    for (LorvevelGestureInfo info : KeyActionInfo.gGotGestureSetting) {
                        // Example: gotten ids 1, 2 and 4 give 2 and 4. Only the id and action are
                        // copied into new objects, so the reply does not share objects with the
                        // static list.
                        if ((info.getGestureId() % 2 == 0))
                        {
                            LorvevelGestureInfo gestureInfo = new LorvevelGestureInfo();
                            gestureInfo.setGestureId(info.getGestureId());
                            gestureInfo.setActionId(info.getActionId());
                            rtn_list.add(gestureInfo);
                        }
                    }

                    if (rtn_list.size() > 0) {
                        gLogger.d(TAG,"GetGestureInfo: total gesture info = "+getGestureInfoListString(KeyActionInfo.gGotGestureSetting));
                        gLogger.d(TAG,"GetGestureInfo: returned gesture info = "+getGestureInfoListString(rtn_list));
                        LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(rtn_list));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    } else {
                        String error_msg = "It can't get corresponding gesture action id.";
                        gLogger.d(TAG, "notifyGetGestureInfo: "+error_msg);
                        updateFailResult(LorvevelSDK.mRunningFlow,error_msg);
                    }

                } else if (get_gestureID == 0xFD) {
                    // Get the info of all odd gesture ids
                    for (LorvevelGestureInfo info : KeyActionInfo.gGotGestureSetting) {
                        // Example: gotten ids 1, 2 and 3 give 1 and 3.
                        if ((info.getGestureId() % 2 == 1))
                        {
                            LorvevelGestureInfo gestureInfo = new LorvevelGestureInfo();
                            gestureInfo.setGestureId(info.getGestureId());
                            gestureInfo.setActionId(info.getActionId());
                            rtn_list.add(gestureInfo);
                        }
                    }

                    if (rtn_list.size() > 0) {
                        gLogger.d(TAG,"GetGestureInfo: total gesture info = "+getGestureInfoListString(KeyActionInfo.gGotGestureSetting));
                        gLogger.d(TAG,"GetGestureInfo: returned gesture info = "+getGestureInfoListString(rtn_list));
                        LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(rtn_list));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    } else {
                        String error_msg = "It can't get corresponding gesture action id.";
                        gLogger.d(TAG, "notifyGetGestureInfo: "+error_msg);
                        updateFailResult(LorvevelSDK.mRunningFlow,error_msg);
                    }

                } else {
                    // Get specific gesture id info
                    for (LorvevelGestureInfo info : KeyActionInfo.gGotGestureSetting) {
                        // Stops at the first matching id, so a duplicated id in gGotGestureSetting
                        // yields only its first entry.
                        if (info.getGestureId() == get_gestureID) {
                            LorvevelGestureInfo gestureInfo = new LorvevelGestureInfo();
                            gestureInfo.setGestureId(info.getGestureId());
                            gestureInfo.setActionId(info.getActionId());
                            rtn_list.add(gestureInfo);
                            gLogger.d(TAG,"GetGestureInfo: total gesture info = "+getGestureInfoListString(KeyActionInfo.gGotGestureSetting));
                            gLogger.d(TAG,"GetGestureInfo: returned gesture info = "+getGestureInfoListString(rtn_list));
                            LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(rtn_list));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                            return;
                        }
                    }
                    // Reached only when no entry matches the requested id.
                    String error_msg = "It can't get corresponding gesture action id.";
                    gLogger.d(TAG, "notifyGetGestureInfo: "+error_msg);
                    updateFailResult(LorvevelSDK.mRunningFlow,error_msg);
                }
            }
        }

    }

    /**
     * @brief set auto power off status callback
     */
    @Override
    public void notifySetAutoPowerOffStatus(byte status) {
        gLogger.d(TAG,"notifySetAutoPowerOffStatus");

        // if mrunning flow is null => received answer from other device
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG,"mRunningFlow == null");
            return ;
        }

        // create message which will be returned to user
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // The reply echoes the minutes that setAutoPowerOffStatus stored in the running flow, and
        // the status argument does not change it. The cast needs that parameter, so this answer
        // fits only a SET_AUTO_POWER_OFF_STATUS flow.
        int interval = (int)LorvevelSDK.mRunningFlow.getParameter().get("AUTO_POWER_OFF_INTERVAL");
        msg.setMsgContent(interval);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * @brief auto power off status callback
     */
    @Override
    public void notifyAutoPowerOffStatus(byte status, int time) {
        gLogger.d(TAG,"notifyAutoPowerOffStatus");

        // Replies without checking LorvevelSDK.mRunningFlow, and the status argument is not part
        // of the message.
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Integer division: 300 seconds gives 5, 90 gives 1, and anything under 60 gives 0.
        msg.setMsgContent(time/60); // return minute value

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * @brief telling adaptive anc log info
     */
    @Override
    public void notifyAdaptiveAncLogInfo(AdaptiveAncLogInfo info) {
    }

    /**
     * @brief telling le state
     */
    @Override
    public void notifyLeAudioState(byte state) {
    }

    /**
     * @brief sidetone level callback
     */
    @Override
    public void notifySidetoneLevel(short level) {
        gLogger.d(TAG,"notifySidetoneLevel");

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SIDETONE_LEVEL);
        msg.setMsgContent(level);

        // No running-flow check is made here, so the level is sent to whatever flow is current.
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * @brief telling anc user trigger result
     */
    @Override
    public void notifyAncUserTriggerResult(AncUserTriggerSettings settings) {
        // A result arriving while any other flow runs is dropped. All six fields are copied into
        // the SDK-level settings type.
        if((LorvevelSDK.mRunningFlow !=null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.START_ANC_USER_TRIGGER)){
            LorvevelAncUserTriggerSettings result = new LorvevelAncUserTriggerSettings();
            result.setStatus(settings.getStatus());
            result.setFilter(settings.getFilter());
            result.setLeftAncOffset(settings.getLeftAncOffset());
            result.setLeftAncData(settings.getLeftAncData());
            result.setRightAncOffset(settings.getRightAncOffset());
            result.setRightAncData(settings.getRightAncData());

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(result);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }
    /**
     * @brief telling  anc user trigger state
     */
    @Override
    public void notifyAncUserTriggerState(String state) {

    }

    /**
     * @brief telling  anc status
     */
    @Override
    public void notifyAncStatus(byte index, short gain){
        gLogger.d(TAG, "notifyAncStatus");

        // During a GET_EAR_CANAL_COMPENSATION_STATUS flow, the device index is stored as a UI
        // filter and the gain is not used. In every other case the parent handles the status.
        if ((LorvevelSDK.mRunningFlow != null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS)) {
            mEarCanalCompensationInfo.setFilter(queryCustomFilter((int)index));
        } else {
            super.notifyAncStatus(index, gain);
        }
    }

    /**
     * @brief telling ear canal compensation status
     */
    @Override
    public void notifyEarCanalCompensationStatus(byte status, byte target_index, byte default_index){
        gLogger.d(TAG, "notifyEarCanalCompensationStatus");
        // GET branch: filter fields are stored as UI ordinals. On/off is 1 only when the filter
        // recorded by notifyAncStatus equals the target filter and the status is 1. Example:
        // current index 2, target 2 and status 1 give on/off 1; target 3 gives 0. The comparison
        // relies on notifyAncStatus having run first in this flow.
        if ((LorvevelSDK.mRunningFlow != null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_EAR_CANAL_COMPENSATION_STATUS)) {
            mEarCanalCompensationInfo.setEarCanalCompensationStatus((int) status);
            mEarCanalCompensationInfo.setEarCanalCompensationFilter(queryCustomFilter((int) target_index));
            mEarCanalCompensationInfo.setDefaultFilter(queryCustomFilter((int) default_index));
            if(mEarCanalCompensationInfo.getFilter() == queryCustomFilter((int) target_index) && status == 1){
                mEarCanalCompensationInfo.setEarCanalCompensationOnOff(1);
            }else {
                mEarCanalCompensationInfo.setEarCanalCompensationOnOff(0);
            }

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            msg.setMsgContent(mEarCanalCompensationInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else if(LorvevelSDK.mRunningFlow != null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS){
            // SET branch: the object is refreshed from the device, then the caller's on/off
            // chooses the outcome. No reply is sent here when a filter is applied; the SET branch
            // of OnAncTurnOn is the one that replies.
            mEarCanalCompensationInfo.setEarCanalCompensationStatus((int) status);
            mEarCanalCompensationInfo.setEarCanalCompensationFilter(queryCustomFilter((int) target_index));
            mEarCanalCompensationInfo.setDefaultFilter(queryCustomFilter((int) default_index));
            // Fails only when compensation is requested but the device status is not 1.
            if(mEarCanalCompensationInfo.getEarCanalCompensationOnOff() == 1 && status != 1){
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
                msg.setMsgContent("Please do ear canal testing first.");

                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }else if(mEarCanalCompensationInfo.getEarCanalCompensationOnOff() == 1){
                // setAncFilter receives the raw device index, while the info object keeps the UI
                // ordinals of the same filters.
                mLorvevelAncMgr.setAncFilter(target_index);
            }else{
                mLorvevelAncMgr.setAncFilter(default_index);
            }
        }
    }

    /**
     * Uses the same table as the no-argument queryCustomFilter, applied to a given device index.
     * Callers sign-extend bytes with their (int) casts, so a byte of 0x80 or above arrives
     * negative and maps to 0, as do indices 5 to 8.
     */
    private int queryCustomFilter(int Index){

        int customFilter = 0;

        switch (Index){
            case AB1568_ANC_INDEX.ANC_OFF: customFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();break;
            case AB1568_ANC_INDEX.ANC_FILTER_1: customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();break;
            case AB1568_ANC_INDEX.ANC_FILTER_2: customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();break;
            case AB1568_ANC_INDEX.ANC_FILTER_3: customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();break;
            case AB1568_ANC_INDEX.ANC_FILTER_4: customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();break;
            case AB1568_ANC_INDEX.PASSTHRU_FILTER_1: customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();break;
            case AB1568_ANC_INDEX.PASSTHRU_FILTER_2: customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();break;
            case AB1568_ANC_INDEX.PASSTHRU_FILTER_3: customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();break;
            default:break;
        }

        return customFilter;
    }

    /**
     * @brief telling touch on/off information
     */
    @Override
    public void notifyTouchOnOff(byte touchStatus){

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
        msg.setMsgContent((int)touchStatus);
        // -1 (the byte 0xFF) reports failure and any other value reports success. In both cases
        // the content is the value as an int.
        if (touchStatus == -1) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        } else {
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * @brief telling Turn on ANC finish
     */
    @Override
    public void OnAncTurnOn(byte source) {

        gLogger.d(TAG, "OnAncTurnOn");

        // Three running flows are finished here: restore replies with status 1, update echoes its
        // parameters with status 0, and the ear canal set reports the applied filter. Any other
        // case goes to the parent.
        if((LorvevelSDK.mRunningFlow !=null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESTORE_ANC_USER_TRIGGER_COEF)){

            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(1);
            settings.setFilter(AncUserTriggerUtils.gAncUserTriggerFilterIndex);

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(settings);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        }else if((LorvevelSDK.mRunningFlow !=null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.UPDATE_ANC_USER_TRIGGER_COEF)){

            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(0);
            settings.setFilter(AncUserTriggerUtils.gAncUserTriggerFilterIndex);

            // The values come from the running flow's parameters. The casts require the Integer
            // and byte[] types stored by updateAncUserTriggerCoef.
            settings.setLeftAncOffset((Integer)LorvevelSDK.mRunningFlow.getParameter().get(LEFT_USER_UNAWARE_THRESHOLD));
            settings.setRightAncOffset((Integer)LorvevelSDK.mRunningFlow.getParameter().get(RIGHT_USER_UNAWARE_THRESHOLD));
            settings.setLeftAncData((byte[])LorvevelSDK.mRunningFlow.getParameter().get(LEFT_USER_TRIGGER_COEF));
            settings.setRightAncData((byte[])LorvevelSDK.mRunningFlow.getParameter().get(RIGHT_USER_TRIGGER_COEF));

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(settings);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        }else if (LorvevelSDK.mRunningFlow !=null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_EAR_CANAL_COMPENSATION_STATUS) {

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);

            int index;
            // Records the same choice made in notifyEarCanalCompensationStatus: the compensation
            // filter when on/off is 1, otherwise the default filter, both as UI ordinals.
            if(mEarCanalCompensationInfo.getEarCanalCompensationOnOff() == 1){
                index =mEarCanalCompensationInfo.getEarCanalCompensationFilter();
            }else{
                index =mEarCanalCompensationInfo.getDefaultFilter();
            }
            mEarCanalCompensationInfo.setFilter(index);

            msg.setMsgContent(mEarCanalCompensationInfo);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }else{
            super.OnAncTurnOn(source);
        }
    }

    /**
     * @brief telling environment detection info
     */
    @Override
    public void notifyEnvironmentDetectionInfo(EnvironmentDetectionInfo info) {
        gLogger.d(TAG, "notifyEnvironmentDetectionInfo");
        // Answers only GET_ENVIRONMENT_DETECTION_INFO. notifyUpdateDeviceData builds the same
        // message for unsolicited reports.
        if(LorvevelSDK.mRunningFlow !=null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO){

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

            LorvevelEnvironmentDetectionInfo result;
            // The noise values are ordered by mIsAgentRight exactly as in notifyUpdateDeviceData,
            // so both paths give the caller the same argument order.
            if(mIsAgentRight){
                result = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),info.getFFGain(),info.getFBGain(),
                        info.getPartnerStationaryNoise(),info.getAgentStationaryNoise());
            }else{
                result = new LorvevelEnvironmentDetectionInfo(
                        info.getLevel(),info.getFFGain(),info.getFBGain(),
                        info.getAgentStationaryNoise(),info.getPartnerStationaryNoise());
            }
            msg.setMsgContent(result);

            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * @brief telling environment detection status
     */
    @Override
    public void notifyEnvironmentDetectionStatus(byte status, byte enable) {

        // The status and set flows are handled the same way. Status 0 replies with the enable byte
        // as an int, and a nonzero status fails with the text from getAdaptiveAncErrorMsg.
        if( (LorvevelSDK.mRunningFlow !=null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_STATUS)||
            (LorvevelSDK.mRunningFlow !=null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ENVIRONMENT_DETECTION_STATUS) ) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
            if (status == 0) {
                msg.setMsgContent((int) enable);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else {
                String error_msg = getAdaptiveAncErrorMsg(status);
                msg.setMsgContent(error_msg);
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }
        } else if(LorvevelSDK.mRunningFlow !=null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ENVIRONMENT_DETECTION_INFO) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            // In the info flow, a status of 0 sends nothing and leaves the reply to
            // notifyEnvironmentDetectionInfo.
            if (status != 0) {
                String error_msg = getAdaptiveAncErrorMsg(status);
                msg.setMsgContent(error_msg);
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }
        }
    }

    private String getAdaptiveAncErrorMsg(byte status){
        String rtn = "";
        // Maps 1, 2 and 3 to messages and every other value to unknown error. Its callers in this
        // class pass only nonzero statuses.
        switch(status){
            case 1: rtn = "Please turn on ANC."; break;
            case 2: rtn = "Please check partner status."; break;
            case 3: rtn = "Please check feature enable status."; break;
            default: rtn = "unknown error";
        }
        return rtn;
    }

    /**
     * @brief telling user unaware status
     */
    @Override
    public void notifyUserUnawareStatus(byte status, byte enable) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_UNAWARE_STATUS);
        // Replies without checking LorvevelSDK.mRunningFlow. Status 0 returns the enable byte as
        // an int, and any other status fails with the shared adaptive ANC message.
        if (status == 0) {
            msg.setMsgContent((int) enable);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            String error_msg = getAdaptiveAncErrorMsg(status);
            msg.setMsgContent(error_msg);
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }
    }
}
