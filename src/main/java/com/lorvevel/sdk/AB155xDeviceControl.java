/*
 * Controls an AB155x headset over one link, GATT when the device prefers BLE and SPP otherwise, by
 * turning each public request into a queued FlowObj, running it through execFlow and completing it
 * from LorvevelMmiMgr callbacks. Most do methods send one or more MMI commands; the matching reply
 * callbacks build a LorvevelBaseMsg and call updateResult, which hands it to the flow's listener
 * on a new thread and then starts the next queued flow. State shared across flows lives in fields
 * here and in LorvevelSDK: the TWS side and partner flags, cached find-me values, ANC settings and
 * the KeyActionInfo gesture lists. Device pushes arrive through notifyUpdateDeviceStatus and leave
 * through updateGlobalResult without ending any flow.
 */
package com.lorvevel.sdk;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libmmi.stage.MmiStageFindMe;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStage_WriteNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Device control for AB155x. Each public call queues a FlowObj, execFlow runs the matching do
 * method, and the LorvevelMmiListener callbacks below turn replies into one updateResult per flow.
 * Most callbacks do nothing when no flow is running.
 */
public class AB155xDeviceControl extends SDKBaseControl implements LorvevelDeviceControl, LorvevelMmiListener {
    /**
     * Serves as both the log tag and the key under which this object registers itself as a
     * listener on the MMI manager.
     */
    protected String TAG = AB155xDeviceControl.class.getSimpleName();
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Either a GattLinkParam or an SppLinkParam, picked in the constructor from the device's
     * preferred protocol and passed to the MMI manager.
     */
    LinkParam mLinkParam;
    LorvevelMmiMgr mLorvevelMmiMgr;
    LorvevelConnector mLorvevelConnector;
    LorvevelDevice mLorvevelDevice;
    /**
     * Local object for the second earbud; it is filled only from partner-side replies (name,
     * firmware, battery, channel) and shares the agent's protocol.
     */
    LorvevelDevice mLorvevelDevicePartner;
    AbstractHost mAbstractHost;
    /**
     * Last find-me channel and behavior confirmed by the device in OnRespSuccess; doGetFindMyBuds
     * reports these cached values without querying the device, so both read 0 until a set
     * succeeds.
     */
    volatile int mFindMeChannel = 0;
    volatile int mFindMeState = 0;

    /**
     * Set by notifyAgentIsRight, notifyPartnerIsExisting and TWS pushes, and mirrored into
     * LorvevelSDK globals. Many flows branch on these values, so a TWS status query should run
     * first.
     */
    volatile boolean mIsAgentRight = false;
    volatile boolean mIsPartnerExisting = false;
    volatile byte mAncOnOffStatus;
    volatile byte mAncIndex;
    volatile short mAncPassThruGain;
    /**
     * One shared ANC state object that set flows, get replies and pushes all update; the same
     * instance is placed in each ANC status result rather than a snapshot.
     */
    LorvevelAncSettings mSdkAncSettings;
    /**
     * Becomes true when the partner's NV reload succeeds during SET_MULTI_AI_STATUS;
     * doSetMultiAiStatus clears it so the agent's success is reported only after the partner's in
     * a TWS pair.
     */
    volatile boolean mIsSetPartnerMultiAi = false;
    /**
     * Index requested by the running SET_MULTI_AI_STATUS flow, echoed back as the success content
     * once the NV reload confirms it.
     */
    volatile int mSetAiIndex = 0;
    /**
     * Agent's index from the last get reply, kept so the partner's reply can be compared with it
     * in notifyGetVaIndex.
     */
    volatile int mGetAiIndex = 0;
    String mTargetAddr;

    /**
     * The connector must already hold a device with a target address and a linker that has a host
     * for that address, since all three are read here before the MMI manager is built.
     */
    public AB155xDeviceControl(LorvevelConnector lorvevelConnector) {
        mLorvevelConnector = lorvevelConnector;
        mLorvevelDevice = mLorvevelConnector.getDevice();
        mTargetAddr = mLorvevelDevice.getTargetAddr();
        mAbstractHost = mLorvevelConnector.getLorvevelLinker().getHost(mTargetAddr);

        mLorvevelDevicePartner = new LorvevelDevice();
        mLorvevelDevicePartner.setPreferredProtocol(mLorvevelDevice.getPreferredProtocol());
        mSdkAncSettings = new LorvevelAncSettings();

        // The link type follows the preferred protocol: PROTOCOL_BLE gives a GATT link, and any
        // other value falls back to SPP.
        if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
            mLinkParam = new GattLinkParam((mLorvevelDevice).getTargetAddr());
        } else {
            mLinkParam = new SppLinkParam((mLorvevelDevice).getTargetAddr());
        }
        // Registering this object as listener is what routes every MMI reply below into the flow
        // machinery; the manager is told to stop its queue when a stage fails, which surfaces
        // through onStopped.
        mLorvevelMmiMgr = new LorvevelMmiMgr(mTargetAddr, mAbstractHost, mLinkParam);
        mLorvevelMmiMgr.addListener(TAG, this);
        mLorvevelMmiMgr.setMgrStopWhenFail(true);
    }

    public LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }

    /**
     * Update results of global request
     */
    void updateGlobalResult(LorvevelStatusCode code, LorvevelBaseMsg lorvevelBaseMsg) {
        gLogger.d(TAG, "updateGlobalResult");
        // Only the listed message IDs are pushed out; any other ID is dropped silently.
        switch (lorvevelBaseMsg.getMsgID()) {
            // No break here on purpose: a TWS status first refreshes the partner flag, locally and
            // in LorvevelSDK, then falls through to be pushed like the others. The content must be
            // a Boolean, or the cast throws.
            case TWS_STATUS:
                mIsPartnerExisting = (boolean) lorvevelBaseMsg.getMsgContent();
                LorvevelSDK.getInst().gIsPartnerExisting = mIsPartnerExisting;
                gLogger.d(TAG, "mIsPartnerExisting=" + mIsPartnerExisting);
            case ANC_STATUS:
            case BATTERY_STATUS:
            case SHARE_MODE_STATE:
            case TOUCH_STATUS:
            case ENVIRONMENT_DETECTION_INFO:
                lorvevelBaseMsg.setPush(true);
                onGlobalChanged(code, lorvevelBaseMsg);
                break;
        }
    }

    /**
     * Dispatch the result of the running flow to the listeners on a new thread
     */
    private void doCallbackByThread(final FlowObj resultFlowObj, final LorvevelStatusCode code, final LorvevelBaseMsg lorvevelBaseMsg) {
        // Each result gets its own thread, so listener code never runs on the MMI callback thread,
        // and a slow or throwing listener cannot block the reply path; exceptions are only logged.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read flows reach onGlobalRead and the listener's onRead, change flows reach
                    // onGlobalChanged and onChanged; flow kinds in neither list get no callback. A
                    // null listener is allowed, as with the internal TWS refresh.
                    switch (resultFlowObj.getFlowEnum()) {
                        case GET_DEVICE_INFO:
                        case GET_ANC_SETTINGS:
                        case GET_AUTO_PLAY_PAUSE_STATUS:
                        case GET_AUTO_POWER_OFF_STATUS:
                        case GET_MULTI_AI_STATUS:
                        case GET_FIND_MY_BUDS:
                        case GET_GESTURE_STATUS:
                        case GET_RUNNING_OTA_INFO:
                        case GET_TWS_CONNECT_STATUS:
                        case GET_SEALING_STATUS:
                        case GET_BATTERY_INFO:
                        case GET_SMART_SWITCH_STATUS:
                        case GET_TOUCH_STATUS:
                        case SEND_CUSTOM_CMD:
                        case GET_SDK_VERSION:
                        case GET_SHARE_MODE_STATE:
                        case GET_SIDETONE_LEVEL:
                        case GET_ENVIRONMENT_DETECTION_INFO:
                        case GET_ENVIRONMENT_DETECTION_STATUS:
                        case GET_USER_UNAWARE_STATUS:
                        case GET_EAR_CANAL_COMPENSATION_STATUS:
                            onGlobalRead(code, lorvevelBaseMsg);
                            gLogger.d(TAG, "updateOnRead: " + resultFlowObj.getFlowEnum());
                            if (resultFlowObj.getListener() != null) {
                                resultFlowObj.getListener().onRead(code, lorvevelBaseMsg);
                            }
                            break;

                        // Every change flow lands here whether it succeeded, failed, was cancelled
                        // or timed out; the status code is the only thing telling them apart.
                        case SET_DEVICE_NAME:
                        case SET_ANC_SETTINGS:
                        case SET_AUTO_PLAY_PAUSE_STATUS:
                        case SET_AUTO_POWER_OFF_STATUS:
                        case SET_MULTI_AI_STATUS:
                        case SET_FIND_MY_BUDS:
                        case SET_GESTURE_STATUS:
                        case RESET_GESTURE_STATUS:
                        case SYNC_CRC_WITH_DEVICE:
                        case SET_SMART_SWITCH_STATUS:
                        case SET_TOUCH_STATUS:
                        case SET_SHARE_MODE:
                        case SET_SIDETONE_LEVEL:
                        case START_ANC_USER_TRIGGER:
                        case STOP_ANC_USER_TRIGGER:
                        case RESTORE_ANC_USER_TRIGGER_COEF:
                        case UPDATE_ANC_USER_TRIGGER_COEF:
                        case SET_ENVIRONMENT_DETECTION_STATUS:
                        case SET_USER_UNAWARE_STATUS:
                        case SET_EAR_CANAL_COMPENSATION_STATUS:
                            onGlobalChanged(code, lorvevelBaseMsg);
                            gLogger.d(TAG, "updateOnChanged: " + resultFlowObj.getFlowEnum());
                            if (resultFlowObj.getListener() != null) {
                                resultFlowObj.getListener().onChanged(code, lorvevelBaseMsg);
                            }
                            break;
                    }
                } catch (Exception e) {
                    gLogger.e(e);
                }
            }
        });
        t.start();
    }

    /**
     * Update results
     */
    void updateResult(LorvevelStatusCode code, LorvevelBaseMsg lorvevelBaseMsg) {
        gLogger.d(TAG, "updateResult");
        // Ends the running flow: the callback is dispatched under the shared fair lock, trying
        // once at once and then waiting up to 3000 ms. If the lock cannot be had or no flow is
        // running, no callback is sent, but the next flow is still started afterwards, outside the
        // lock.
        boolean locked = false;
        try {
            if ((LorvevelSDK.gFairLocker.tryLock() || LorvevelSDK.gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS))) {
                locked = true;
                // A null running flow means the reply arrived with nothing waiting for it, so the
                // message is discarded.
                if (LorvevelSDK.mRunningFlow != null) {
                    doCallbackByThread(LorvevelSDK.mRunningFlow, code, lorvevelBaseMsg);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (locked) {
                LorvevelSDK.gFairLocker.unlock();
            }
        }
        //Go next flow
        LorvevelSDK.getInst().runNextFlow();
    }

    /**
     * Maps a queued flow to its do method and returns true when handled; flow kinds with no case,
     * such as the auto power-off and share-mode ones, fall to default and return false. The do
     * methods only send requests; completion comes later from the callbacks.
     */
    @Override
    protected boolean execFlow(FlowObj flowObj) {
        gLogger.d(TAG, "execFlow");
        boolean ret = true;
        switch (flowObj.getFlowEnum()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(flowObj);
                break;
            case GET_ANC_SETTINGS:
                doGetAncSettings(flowObj);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(flowObj);
                break;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(flowObj);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(flowObj);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(flowObj);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOTAInfo(flowObj);
                break;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(flowObj);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(flowObj);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(flowObj);
                break;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(flowObj);
                break;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(flowObj);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(flowObj);
                break;
            // This do method takes no flow; the version string comes back through
            // notifySdkVersion.
            case GET_SDK_VERSION:
                doGetSdkVersion();
                break;
            case SET_DEVICE_NAME:
                doSetDeviceName(flowObj);
                break;
            case SET_ANC_SETTINGS:
                doSetAncSettings(flowObj);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(flowObj);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(flowObj);
                break;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(flowObj);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(flowObj);
                break;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(flowObj);
                break;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(flowObj);
                break;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(flowObj);
                break;
            // Unhandled flow kinds are reported as false to the caller of execFlow; nothing is
            // sent to the device.
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public void getTwsConnectStatus(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * Sends two queries: the agent-side query reports through notifyAgentIsRight, which only
     * stores the side, and the partner query reports through notifyPartnerIsExisting, which is
     * what completes this flow.
     */
    public void doGetTwsConnectStatus(FlowObj flowObj) {
        gLogger.d(TAG, "doGetTwsConnectStatus-begin");
        mLorvevelMmiMgr.checkAgentChannel();
        mLorvevelMmiMgr.checkPartnerExistence();
        gLogger.d(TAG, "doGetTwsConnectStatus-end");
    }

    @Override
    public void getDeviceInfo(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * Requests name, firmware version and firmware info for the agent and, when a partner is
     * known, for the partner too. Only notifyFwInfo completes the flow, so firmware info is
     * requested last for each side.
     */
    public void doGetDeviceInfo(FlowObj flowObj) {
        gLogger.d(TAG, "doGetDeviceInfo-begin");
        mLorvevelMmiMgr.checkAgentChannel();
        mLorvevelMmiMgr.getClassicDeviceName(AgentPartnerEnum.AGENT);
        mLorvevelMmiMgr.getFwVersion(AgentPartnerEnum.AGENT);
        mLorvevelMmiMgr.getFwInfo(AgentPartnerEnum.AGENT);
        // The branch relies on mIsPartnerExisting being current, so a TWS status query should have
        // run first; otherwise the partner is skipped and the agent is marked as a plain MASTER.
        if (mIsPartnerExisting) {
            mLorvevelMmiMgr.getClassicDeviceName(AgentPartnerEnum.PARTNER);
            mLorvevelMmiMgr.getFwVersion(AgentPartnerEnum.PARTNER);
            mLorvevelMmiMgr.getFwInfo(AgentPartnerEnum.PARTNER);

            mLorvevelDevice.setDeviceMAC(mLorvevelDevice.getTargetAddr());
            mLorvevelDevice.setRole(DeviceRole.TWS_MASTER);
            mLorvevelDevice.setConnectable(true);
            // The partner gets the agent's target address as its MAC, and is marked not
            // connectable because only the agent holds the link.
            mLorvevelDevicePartner.setDeviceMAC(mLorvevelDevice.getTargetAddr());
            mLorvevelDevicePartner.setRole(DeviceRole.TWS_SLAVE);
            mLorvevelDevicePartner.setConnectable(false);
        } else {
            mLorvevelDevice.setRole(DeviceRole.MASTER);
            mLorvevelDevice.setConnectable(true);
        }
        gLogger.d(TAG, "doGetDeviceInfo-end");
    }

    /**
     * Keys into FlowObj parameter maps, shared by the public call that fills a map, the do method
     * that reads it and the callbacks that read the running flow's map.
     */
    private final String KEY_DEVICE_NAME = "DEVICE_NAME";
    private final String KEY_DEVICE_CHANNEL = "DEVICE_CHANNEL";
    private final String KEY_BEHAVIOR = "BEHAVIOR";
    private final String KEY_MULTI_AI = "MULTIAI";
    protected final String KEY_GESTURE = "GESTURE";
    protected final String KEY_GESTURE_LIST = "GESTURELIST";
    private final String KEY_RESET_GESTURE = "RESET_GESTURE";

    /**
     * Keys for the ANC parameter map built by setAncSetting; OnAncTurnOff also reads
     * ANC_PASSTHRU_FILTER from the running flow.
     */
    private final String ANC_PASSTHRU_FILTER = "ANC_PASSTHRU_FILTER";
    private final String ANC_PASSTHRU_GAIN = "ANC_PASSTHRU_GAIN";
    private final String ANC_SAVE_OR_NOT = "ANC_SAVE_OR_NOT";
    private final String ANC_FILTER_MODE = "ANC_FILTER_MODE";

    protected final String KEY_AUTO_PAUSE_ONOFF = "AUTO_PAUSE_ONOFF";
    protected final String KEY_AUTO_POWER_OFF_INTERVAL = "AUTO_POWER_OFF_INTERVAL";
    private final String SMART_SWITCH_STATUS = "SMART_SWITCH_STATUS";
    protected final String TOUCH_STATUS = "TOUCH_STATUS";
    private final String SEND_CUSTOM_CMD = "SEND_CUSTOM_CMD";
    private final String RESP_CUSTOM_TYPE = "RESP_CUSTOM_TYPE";
    protected final String SHARE_MODE_ONOFF = "SHARE_MODE_ONOFF";

    @Override
    public void setDeviceName(String name, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_DEVICE_NAME, name);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, params, listener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * For earbuds a name change is cancelled unless a partner is known; otherwise the name goes
     * out with the partner flag, which decides in OnRespSuccess which stage, plain or relay,
     * completes the flow.
     */
    public void doSetDeviceName(FlowObj flowObj) {
        gLogger.d(TAG, "setDeviceName-begin");
        if (LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS) {
            if (!mIsPartnerExisting) {
                String error_msg = "Partner is not found.";
                updateCancelResult(flowObj, error_msg);
                gLogger.d(TAG, "setDeviceName: " + error_msg);
            } else {   //one buds with one name
                String deviceName = (String) flowObj.getParameter().get(KEY_DEVICE_NAME);
                // Passing mIsPartnerExisting (true here) lets the manager relay the name to the
                // partner, so both buds end up with one name.
                mLorvevelMmiMgr.setClassicDeviceName(deviceName, mIsPartnerExisting);
            }
        } else { //single device
            String deviceName = (String) flowObj.getParameter().get(KEY_DEVICE_NAME);
            mLorvevelMmiMgr.setClassicDeviceName(deviceName, mIsPartnerExisting);
        }
        gLogger.d(TAG, "setDeviceName-end");
    }

    @Override
    public void getFindMyBuds(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, listener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * Answers at once from the cached find-me fields with no device traffic, so it reflects only
     * the last confirmed set, not a state changed elsewhere.
     */
    public void doGetFindMyBuds(FlowObj flowObj) {
        gLogger.d(TAG, "doGetFindMyBuds-begin");
        LorvevelMyBudsInfo lorvevelMyBudsInfo = new LorvevelMyBudsInfo();
        lorvevelMyBudsInfo.setTargetDeviceChannel(mFindMeChannel);
        lorvevelMyBudsInfo.setBehavior(mFindMeState);
        LorvevelMyBudsMsg lorvevelMyBudsMsg = new LorvevelMyBudsMsg(lorvevelMyBudsInfo);
        lorvevelMyBudsMsg.setMsgContent(lorvevelMyBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMyBudsMsg);
        gLogger.d(TAG, "doGetFindMyBuds-end");
    }

    @Override
    public void setFindMyBuds(int targetDeviceChannel, int behavior, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_DEVICE_CHANNEL, targetDeviceChannel);
        params.put(KEY_BEHAVIOR, behavior);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, params, listener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * Translates the API's channel and behavior integers into the three bytes of the find-me
     * command; the flow completes when MmiStageFindMe reports success.
     */
    public void doSetFindMyBuds(FlowObj flowObj) {
        gLogger.d(TAG, "doSetFindMyBuds-begin");
        int channel = (int) flowObj.getParameter().get(KEY_DEVICE_CHANNEL);
        int behavior = (int) flowObj.getParameter().get(KEY_BEHAVIOR);
        byte ringOnOff = 0;
        byte lightOnOff = 0;
        byte findMeRecipient = 0;
        // Example: channel 0 or 3 gives recipient 2, channel 1 gives 1, channel 2 gives 0; any
        // other value keeps the initial 0, the same as channel 2.
        switch (channel) {
            case 0:
            case 3:
                findMeRecipient = 2;
                break;
            case 1:
                findMeRecipient = 1;
                break;
            case 2:
                findMeRecipient = 0;
                break;
        }
        // Example: behavior 1 rings only, 2 lights only, 3 does both; any other value, 0 included,
        // sends both off.
        switch (behavior) {
            case 1:
                ringOnOff = 1;
                break;
            case 2:
                lightOnOff = 1;
                break;
            case 3:
                ringOnOff = 1;
                lightOnOff = 1;
                break;
        }
        mLorvevelMmiMgr.findMe(lightOnOff, ringOnOff, findMeRecipient);
        gLogger.d(TAG, "doSetFindMyBuds-end");
    }

    /**
     * Requests the key map of the agent and, with a partner, of the partner; notifyGetKeyMap then
     * filters the gestures by the id stored under KEY_GESTURE.
     */
    public void doGetGestureStatus(FlowObj flowObj) {
        gLogger.d(TAG, "doGetGestureStatus-begin");

        // Clearing first means the reply handler sees only gestures read by this request, not
        // leftovers from an earlier one.
        KeyActionInfo.gGotGestureSetting.clear();
        gLogger.d(TAG, "mIsPartnerExisting = " + mIsPartnerExisting);
        mLorvevelMmiMgr.getKeyMap(true, mIsPartnerExisting);

        gLogger.d(TAG, "doGetGestureStatus-end");
    }

    /**
     * Builds a CANCEL result under the flow's message ID and ends the flow through updateResult,
     * so the next queued flow starts.
     */
    void updateCancelResult(FlowObj flowObj, String error_msg) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(flowObj.getMsgID());
        lorvevelBaseMsg.setMsgContent("CANCEL: " + error_msg);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, lorvevelBaseMsg);
    }

    /**
     * Same as updateCancelResult but with STATUS_FAIL and a FAIL prefix.
     */
    void updateFailResult(FlowObj flowObj, String error_msg) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(flowObj.getMsgID());
        lorvevelBaseMsg.setMsgContent("FAIL: " + error_msg);
        updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
    }

    /**
     * Writes a full key map: converts the request, rejects unsupported entries, merges in the
     * gestures read by the last get, then sends the merged list. The result arrives through
     * notifyReloadNv.
     */
    protected void doSetGestureStatus(FlowObj flowObj) {
        gLogger.d(TAG, "doSetGestureStatus-begin");

        List<LorvevelGestureSettings> info_List = (List<LorvevelGestureSettings>) flowObj.getParameter().get(KEY_GESTURE_LIST);

        gLogger.d(TAG, "From API: gesture info = " + getGestureInfoListString(ConvertToGestureInfo(info_List)));
        gLogger.d(TAG, "Got Before: gesture info = " + getGestureInfoListString(KeyActionInfo.gGotGestureSetting));
        // gToSetGestureSetting is the list the manager writes and that notifyReloadNv promotes to
        // gGotGestureSetting on success.
        KeyActionInfo.gToSetGestureSetting = ConvertToGestureInfo(info_List);

        // Without a partner only the connected bud's gesture ids are allowed; the parity rule is
        // in IsSetGestureToExistChannel.
        if (!mIsPartnerExisting) {//only one device
            if (!IsSetGestureToExistChannel(KeyActionInfo.gToSetGestureSetting)) {
                String error_msg = "SetGestureInfo to partner, but partner does not exist.";
                gLogger.d(TAG, "SetGestureStatus: " + error_msg);
                updateCancelResult(flowObj, error_msg);
                return;
            }
        }

        //Reject unsupported gestures (DLONG: 9, 10) and share mode actions (210, 211)
        for (int i = 0; i < KeyActionInfo.gToSetGestureSetting.size(); i++) {
            // The first unsupported entry cancels the whole request, so nothing is sent to the
            // device for any gesture in it.
            String error_msg = "";
            if (KeyActionInfo.gToSetGestureSetting.get(i).getGestureId() == 9 || KeyActionInfo.gToSetGestureSetting.get(i).getGestureId() == 10) {
                error_msg = "AB155x doesn't support gesture (DLONG)";
            } else if (KeyActionInfo.gToSetGestureSetting.get(i).getActionId() == 210 || KeyActionInfo.gToSetGestureSetting.get(i).getActionId() == 211) {
                error_msg = "AB155x doesn't support gesture action (SHARE_MODE_SWITCH/SHARE_MODE_FOLLOWER_SWITCH)";
            }

            if (error_msg != "") {
                gLogger.d(TAG, "SetGestureStatus: " + error_msg);
                updateCancelResult(flowObj, error_msg);
                return;
            }
        }

        //Combine previous settings
        for (int i = 0; i < KeyActionInfo.gGotGestureSetting.size(); i++) {
            // Each previously read gesture the request does not mention is appended unchanged.
            // Example: got (1,a),(2,b),(3,c) and request (2,x) give (2,x),(1,a),(3,c). If no get
            // ran before, only the requested gestures are written.
            boolean to_add = true;
            for (int j = 0; j < info_List.size(); j++) {
                if (info_List.get(j).getGestureId() == KeyActionInfo.gGotGestureSetting.get(i).getGestureId()) {
                    to_add = false;
                    break;
                }
            }
            if (to_add) {
                KeyActionInfo.gToSetGestureSetting.add(KeyActionInfo.gGotGestureSetting.get(i));
            }
        }

        gLogger.d(TAG, "To set after Combined: gesture info = " + getGestureInfoListString(KeyActionInfo.gToSetGestureSetting));

        gLogger.d(TAG, "mIsPartnerExisting = " + mIsPartnerExisting);
        // The second argument tells the manager whether to write the partner's key map as well.
        mLorvevelMmiMgr.setKeyMap(true, mIsPartnerExisting);
        gLogger.d(TAG, "doSetGestureStatus-end");
    }

    /**
     * Formats pairs for logging, e.g. ids (1,5) and (2,7) give "<GestureID,ActionID> <1,5> <2,7>
     * "; a null or empty list gives "null".
     */
    String getGestureInfoListString(List<LorvevelGestureInfo> gesture_info) {
        String rtn = "";
        if (gesture_info == null || gesture_info.size() == 0) {
            rtn = "null";
        } else {
            rtn += "<GestureID,ActionID> ";
            for (final LorvevelGestureInfo info : gesture_info) {
                rtn += "<" + info.getGestureId() + "," + info.getActionId() + "> ";
            }
        }
        return rtn;
    }

    /**
     * Gesture ids split by parity between sides: when the agent is right, odd ids are rejected;
     * when left, even ids are rejected. Example with agent right: ids 2 and 4 give true, ids 2 and
     * 3 give false. An empty list gives true.
     */
    boolean IsSetGestureToExistChannel(List<LorvevelGestureInfo> list) {
        if (mIsAgentRight) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getGestureId() % 2 == 1) {
                    return false;
                }
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getGestureId() % 2 == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reset id 255 clears the whole map; 254 drops the even ids and 253 drops the odd ids from the
     * last read list, keeping the rest. Other ids are treated like 253. The result arrives through
     * notifyReloadNv.
     */
    public void doResetGestureStatus(FlowObj flowObj) {
        gLogger.d(TAG, "doResetGestureStatus-begin");

        int reset_gestureID = (int) flowObj.getParameter().get(KEY_RESET_GESTURE);
        // With 255 the manager is asked to write an empty to-set list.
        if (reset_gestureID == 255) {
            KeyActionInfo.gToSetGestureSetting.clear();
        } else {
            gLogger.d(TAG, "mIsAgentRight=" + mIsAgentRight);
            // Without a partner, resetting the other bud's parity is cancelled: odd (253) when the
            // agent is right, even (254) when it is left, mirroring IsSetGestureToExistChannel.
            if ((!mIsPartnerExisting && mIsAgentRight && reset_gestureID == 253)
                    || (!mIsPartnerExisting && !mIsAgentRight && reset_gestureID == 254)) {
                String error_msg = "ResetGestureInfo to partner, but partner does not exist.";
                gLogger.d(TAG, "flowObj: " + error_msg);
                updateCancelResult(flowObj, error_msg);
                return;
            }
            int remainder;
            // remainder is the parity to drop. Example: 254 gives remainder 0, so ids 1,2,3 keep 1
            // and 3.
            if (reset_gestureID == 254) {
                remainder = 0;
            } else {
                remainder = 1;
            }

            gLogger.d(TAG, "Reset gesture ID = " + reset_gestureID);
            gLogger.d(TAG, "Got Before: gesture info = " + getGestureInfoListString(KeyActionInfo.gGotGestureSetting));

            List<LorvevelGestureInfo> info_List = new ArrayList<LorvevelGestureInfo>();
            for (int i = 0; i < KeyActionInfo.gGotGestureSetting.size(); i++) {
                // Kept entries come from gGotGestureSetting, so this reset needs a prior gesture
                // get; with an empty list the written map is empty too.
                if (KeyActionInfo.gGotGestureSetting.get(i).getGestureId() % 2 != remainder) {
                    info_List.add(KeyActionInfo.gGotGestureSetting.get(i));
                }
            }

            KeyActionInfo.gToSetGestureSetting = info_List;
        }

        gLogger.d(TAG, "To set after Combined: gesture info = " + getGestureInfoListString(KeyActionInfo.gToSetGestureSetting));

        gLogger.d(TAG, "mIsPartnerExisting = " + mIsPartnerExisting);
        mLorvevelMmiMgr.setKeyMap(true, mIsPartnerExisting);
        gLogger.d(TAG, "doResetGestureStatus-end");
    }

    //MULTIAI
    public void doGetMultiAiStatus(FlowObj flowObj) {
        // For earbuds the query is cancelled without a partner; otherwise both sides are read and
        // notifyGetVaIndex compares them.
        gLogger.d(TAG, "doGetMultiAiStatus-begin");

        if (LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS) {
            if (!mIsPartnerExisting) {
                String error_msg = "Partner is not found.";
                updateCancelResult(flowObj, error_msg);
                gLogger.d(TAG, "doGetMultiAiStatus: " + error_msg);
                gLogger.d(TAG, "doGetMultiAiStatus-end");
                return;
            }
            // Both branches send the same request; the earbud branch differs only in the partner
            // check above.
            mLorvevelMmiMgr.getVaIndex(true, mIsPartnerExisting);
        } else {
            mLorvevelMmiMgr.getVaIndex(true, mIsPartnerExisting);
        }

        gLogger.d(TAG, "doGetMultiAiStatus-end");
    }

    /**
     * Stores the requested index before any check so notifyReloadNv can echo it, and clears the
     * partner-done flag so an earlier flow's state cannot complete this one.
     */
    public void doSetMultiAiStatus(FlowObj flowObj) {
        gLogger.d(TAG, "doSetMultiAiStatus-begin");
        mSetAiIndex = (int) flowObj.getParameter().get(KEY_MULTI_AI);
        gLogger.d(TAG, "doSetMultiAiStatus: Ai index = " + mSetAiIndex);
        if (LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS) {
            if (!mIsPartnerExisting) {
                String error_msg = "Partner is not found.";
                updateCancelResult(flowObj, error_msg);
                gLogger.d(TAG, "doSetMultiAiStatus: " + error_msg);
                gLogger.d(TAG, "doSetMultiAiStatus-end");
                return;
            }
        }
        // The ordering matters: notifyReloadNv accepts the agent's success only after this flag is
        // set by the partner, unless no partner exists.
        mIsSetPartnerMultiAi = false;
        mLorvevelMmiMgr.setVaIndex((byte) mSetAiIndex, mIsPartnerExisting);

        gLogger.d(TAG, "doSetMultiAiStatus-end");
    }

    @Override
    public void getRunningOTAInfo(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * Reports the firmware update status held in LorvevelSDK without contacting the device;
     * earbuds without a partner get a cancel instead.
     */
    public void doGetRunningOTAInfo(FlowObj flowObj) {
        gLogger.d(TAG, "doGetRunningOTAInfo-begin");
        if (LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS) {
            if (!mIsPartnerExisting) {
                String error_msg = "Partner is not found.";
                updateCancelResult(flowObj, error_msg);
                gLogger.d(TAG, "doGetRunningOTAInfo: " + error_msg);
                gLogger.d(TAG, "doGetRunningOTAInfo-end");
                return;
            }
        }
        LorvevelOTAInfo sdkOtaInfo = new LorvevelOTAInfo();
        sdkOtaInfo.setFotaStatus(LorvevelSDK.getInst().gFotaStatus);
        LorvevelOTAInfoMsg lorvevelOTAInfoMsg = new LorvevelOTAInfoMsg(sdkOtaInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelOTAInfoMsg);
        gLogger.d(TAG, "doGetRunningOTAInfo-end");
    }

    @Override
    public void getAncSetting(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.d(TAG, "getAncSetting-begin");
        FlowObj mmiFlowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(mmiFlowObj);
        gLogger.d(TAG, "getAncSetting-end");
    }

    /**
     * Two queries whose replies share mSdkAncSettings: notifyAncStatus stores filter and ANC gain,
     * then notifyGetPassThruGain adds the pass-through gain and completes the flow, so the reply
     * order matters.
     */
    public void doGetAncSettings(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doGetAncSettings-begin");
        mLorvevelMmiMgr.getAncStatus();
        mLorvevelMmiMgr.getPassThruGain();
        gLogger.d(TAG, "doGetAncSettings-end");
    }

    @Override
    public void setAncSetting(LorvevelAncSettings lorvevelAncSettings, boolean saveOrNot, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.d(TAG, "setAncSetting-begin");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(ANC_PASSTHRU_FILTER, lorvevelAncSettings.getFilter());
        params.put(ANC_PASSTHRU_GAIN, lorvevelAncSettings.getGain());
        params.put(ANC_SAVE_OR_NOT, saveOrNot);
        params.put(ANC_FILTER_MODE, lorvevelAncSettings.getAncMode());
        FlowObj mmiFlowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, params, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(mmiFlowObj);
        gLogger.d(TAG, "setAncSetting-end");
    }

    /**
     * Filter 0 turns ANC off and completes in OnAncTurnOff. Otherwise it turns the filter on and
     * sets the gain; when saving, the NV block is read first so its first byte can be kept in the
     * write-back.
     */
    public void doSetAncSettings(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doSetAncSettings-begin");
        int customFilter = (int) mmiFlowObj.getParameter().get(ANC_PASSTHRU_FILTER);
        double gain = (double) mmiFlowObj.getParameter().get(ANC_PASSTHRU_GAIN);
        boolean saveOrNot = (boolean) mmiFlowObj.getParameter().get(ANC_SAVE_OR_NOT);
        int mode = (int) mmiFlowObj.getParameter().get(ANC_FILTER_MODE);
        mSdkAncSettings.setSaveOrNot(saveOrNot);
        mSdkAncSettings.setAncMode(mode);
        // Maps the UI filter to the device index and records gain and filter in mSdkAncSettings,
        // before any command is sent.
        int filter = queryLorvevelFilterAndSetSetting(customFilter, gain);
        // Returning here skips the NV read, so an off request is never saved even with saveOrNot
        // set.
        if (filter == 0) {
            mLorvevelMmiMgr.turnAncOff();
            return;
        }

        // The read only queues a request; notifyReadAncNv stores the bytes and then calls
        // saveAncSettingToNv.
        if (saveOrNot) {
            readAncNV();
        }

        mLorvevelMmiMgr.turnAncOn((byte) filter, (byte) mode);
        // Gain goes to the device in hundredths, truncated by the int cast. Example: 0.75 gives
        // 75, and 1.239 gives 123.
        short value = (short) (int) (gain * 100);
        mLorvevelMmiMgr.setAncPassThruGain(value);


        // When saving, the write-back is queued from notifyReadAncNv once the NV data has arrived,
        // and the flow completes on the MmiStage_WriteNV success in OnRespSuccess.
        // Otherwise it completes in notifySetAncPassThruGain.

        gLogger.d(TAG, "doSetAncSettings-end");
    }

    /**
     * The reply lands in notifyReadAncNv, which must run before generateWriteBackAncData because
     * that reads the stored bytes.
     */
    protected void readAncNV() {
        gLogger.d(TAG, "readAncNV");
        mLorvevelMmiMgr.getAncData();
    }

    /**
     * Sends the six bytes built from mSdkAncSettings, also to the partner when one is known;
     * success is reported to OnRespSuccess as MmiStage_WriteNV.
     */
    protected void saveAncSettingToNv() {
        gLogger.d(TAG, "saveAncSettingToNv");
        byte[] saveAncData = generateWriteBackAncData();
        mLorvevelMmiMgr.saveAncData(saveAncData, mIsPartnerExisting, 0xE18C);
    }

    /**
     * Starts leakage detection; the seal values return through OnAncAdaptiveStatus with type 0.
     */
    public void doGetSealingStatus(FlowObj flowObj) {
        gLogger.d(TAG, "doGetSealingStatus-begin");
        mLorvevelMmiMgr.doLeakageDetection(true);
        gLogger.d(TAG, "doGetSealingStatus-end");
    }

    @Override
    public void getMultiAIStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.d(TAG, "getMultiAIStatus-begin");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
        gLogger.d(TAG, "getMultiAIStatus-end");
    }

    @Override
    public void setMultiAIStatus(int index, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.d(TAG, "setMultiAIStatus-begin");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_MULTI_AI, index);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, params, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
        gLogger.d(TAG, "setMultiAIStatus-end");
    }

    /**
     * gestureId selects what the result holds: 255 for all gestures, 254 for even ids, 253 for odd
     * ids, any other value for that one gesture.
     */
    @Override
    public void getGestureStatus(int gestureId, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_GESTURE, gestureId);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * Gesture is a reset selector, 255, 254 or 253, as read by doResetGestureStatus, not a single
     * gesture id.
     */
    @Override
    public void resetGestureStatus(int Gesture, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_RESET_GESTURE, Gesture);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void setGestureStatus(List<LorvevelGestureSettings> gestureSettingInfo, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_GESTURE_LIST, gestureSettingInfo);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, params, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void getSealingStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void getBatteryInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void getSmartSwitchStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void setSmartSwitchStatus(int musicSettings, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(SMART_SWITCH_STATUS, musicSettings);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, params, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * Unsupported calls like this only log; no flow is queued, so the listener is never called.
     */
    @Override
    public void getTouchStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void setTouchStatus(int TouchOnOff, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void getShareModeState(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void setShareMode(byte shareModeOnOff, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void sendCustomCommand(LorvevelCmdSettings settings, LorvevelDeviceListener lorvevelDeviceListener) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(SEND_CUSTOM_CMD, settings.getCommand());
        params.put(RESP_CUSTOM_TYPE, settings.getRespType());
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, params, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void stopAncUserTrigger(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void restoreAncUserTriggerCoef(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void getEarCanalCompensationStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo settings, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    /**
     * Reads the game mode state; notifyGameModeState turns the byte into the 1 or 2 used by the
     * smart switch API.
     */
    public void doGetSmartSwitchStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doGetSmartSwitchStatus-begin");
        mLorvevelMmiMgr.getGameModeState();
        gLogger.d(TAG, "doGetSmartSwitchStatus-end");
    }

    /**
     * 1 turns game mode off and 2 turns it on; any other value cancels the flow without sending
     * anything.
     */
    public void doSetSmartSwitchStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doSetSmartSwitchStatus-begin");
        int musicStatus = (int) mmiFlowObj.getParameter().get(SMART_SWITCH_STATUS);
        if (musicStatus == 1) {
            mLorvevelMmiMgr.setGameModeState(false);
        } else if (musicStatus == 2) {
            mLorvevelMmiMgr.setGameModeState(true);
        } else {
            updateCancelResult(mmiFlowObj, "Unsupported smart switch status: " + musicStatus);
        }
        gLogger.d(TAG, "doSetSmartSwitchStatus-end");
    }

    public void doGetTouchStatus(FlowObj mmiFlowObj) {
        gLogger.e(TAG, "Not Support");
    }

    public void doSetTouchStatus(FlowObj mmiFlowObj) {
        gLogger.e(TAG, "Not Support");
    }

    /**
     * The command must be stored as a byte array and the response type as a Byte, or these casts
     * throw; the reply arrives through notifyCustomResp.
     */
    public void doSendCustomCommand(FlowObj mmiFlowObj) {
        byte[] data = (byte[]) mmiFlowObj.getParameter().get(SEND_CUSTOM_CMD);
        byte respType = (byte) mmiFlowObj.getParameter().get(RESP_CUSTOM_TYPE);
        mLorvevelMmiMgr.sendCustomCommand(data, respType);
    }

    /**
     * The agent is always queried and the partner only when known; OnBattery reports once the last
     * expected side has answered.
     */
    public void doGetBatteryInfo(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doGetBatteryInfo-begin");
        mLorvevelMmiMgr.getBattery(AgentPartnerEnum.AGENT.getId());
        if (mIsPartnerExisting) {
            mLorvevelMmiMgr.getBattery(AgentPartnerEnum.PARTNER.getId());
        }
        gLogger.d(TAG, "doGetBatteryInfo-end");
    }

    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.d(TAG, "getAutoPlayPauseStatus");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.d(TAG, "setAutoPlayPauseStatus: enableOrNot=" + enableOrNot);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_AUTO_PAUSE_ONOFF, enableOrNot);
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, params, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void setAutoPowerOffStatus(int autoPowerOff, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    public void doGetAutoPlayPauseStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doGetAutoPlayPauseStatus-begin");
        mLorvevelMmiMgr.getAutoPlayPauseStatus();
        gLogger.d(TAG, "doGetAutoPlayPauseStatus-end");
    }

    public void doSetAutoPlayPauseStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG, "doSetAutoPlayPauseStatus-begin");
        boolean onOff = (boolean) mmiFlowObj.getParameter().get(KEY_AUTO_PAUSE_ONOFF);
        mLorvevelMmiMgr.setAutoPlayPauseStatus(onOff);
        gLogger.d(TAG, "doSetAutoPlayPauseStatus-end");
    }

    public void getSdkVersion(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.d(TAG, "getSdkVersion");
        FlowObj flowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_SDK_VERSION, LorvevelMessageID.SDK_INFO, lorvevelDeviceListener);
        LorvevelSDK.getInst().addFlow(flowObj);
    }

    /**
     * The version string returns through notifySdkVersion, which completes the flow.
     */
    public void doGetSdkVersion() {
        gLogger.d(TAG, "doGetSdkVersion-begin");
        mLorvevelMmiMgr.getSdkFullVersion();
        gLogger.d(TAG, "doGetSdkVersion-end");
    }

    @Override
    public void getEnvironmentDetectionInfo(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");    }

    @Override
    public void getEnvironmentDetectionStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void getUserUnawareStatus(LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public void setUserUnawareStatus(int status, LorvevelDeviceListener lorvevelDeviceListener) {
        gLogger.e(TAG, "Not Support");
    }

    @Override
    public LorvevelMmiMgr getLorvevelMmiMgr() {
        return mLorvevelMmiMgr;
    }


    /**
     * Builds the six NV bytes: byte 0 is the stored first NV byte with bit 0 set when a filter is
     * active and cleared when off; byte 1 is the device filter index; bytes 2-3 and 4-5 are ANC
     * and pass-through gains in hundredths via Converter.shortToBytes.
     */
    protected byte[] generateWriteBackAncData() {
        int lorvevelFilterIndex = mSdkAncSettings.getAncPassthruFilter();
        double ancGain = mSdkAncSettings.getAncGain();
        double passthruGain = mSdkAncSettings.getPassthruGain();
        byte[] ancData = mSdkAncSettings.getAncData();
        byte[] saveAncData = new byte[6];
        // Requires getAncData to hold at least one byte, which is why the NV read comes first.
        // Example: first byte 0x10 and filter 5 give 0x11; filter 0 gives 0x10.
        if (lorvevelFilterIndex != AB155x_ANC_INDEX.ANC_OFF) {
            saveAncData[0] = (byte) (ancData[0] | 0x01);
        } else {
            saveAncData[0] = (byte) (ancData[0] & 0xFE);
        }
        saveAncData[1] = (byte) (lorvevelFilterIndex);
        // Both gains are written, not just the chosen one, so the family not being set keeps its
        // previous value in NV.
        byte[] tmp = Converter.shortToBytes((short) (ancGain * 100));
        saveAncData[2] = tmp[0];
        saveAncData[3] = tmp[1];
        byte[] tmp1 = Converter.shortToBytes((short) (passthruGain * 100));
        saveAncData[4] = tmp1[0];
        saveAncData[5] = tmp1[1];
        return saveAncData;
    }

    /**
     * Reverse of queryLorvevelFilterAndSetSetting: turns the stored device index, 0 to 7, into the
     * UI enum ordinal; an index outside 0 to 7 gives 0.
     */
    protected int queryCustomFilter() {
        int customFilter = 0;
        switch (mSdkAncSettings.getAncPassthruFilter()) {
            case AB155x_ANC_INDEX.ANC_OFF:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;
            case AB155x_ANC_INDEX.ANC_FILTER_1:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;
            case AB155x_ANC_INDEX.ANC_FILTER_2:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;
            case AB155x_ANC_INDEX.ANC_FILTER_3:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;
            case AB155x_ANC_INDEX.ANC_FILTER_4:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;
            case AB155x_ANC_INDEX.PASSTHRU_FILTER_1:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case AB155x_ANC_INDEX.PASSTHRU_FILTER_2:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case AB155x_ANC_INDEX.PASSTHRU_FILTER_3:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                break;
        }
        return customFilter;
    }

    /**
     * customFilter must be a valid UI_ANC_FILTER ordinal, or values()[customFilter] throws. Only
     * the gain of the chosen family changes. Example: PassThrough2 with 0.3 sets pass-through gain
     * 0.3, keeps the ANC gain and returns 6.
     */
    protected int queryLorvevelFilterAndSetSetting(int customFilter, double gain) {
        int lorvevelFilterIndex = 0;
        double ancGain = mSdkAncSettings.getAncGain();
        double passthruGain = mSdkAncSettings.getPassthruGain();
        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[customFilter]) {
            case OFF:
                lorvevelFilterIndex = AB155x_ANC_INDEX.ANC_OFF;
                break;
            case ANC1:
                ancGain = gain;
                lorvevelFilterIndex = AB155x_ANC_INDEX.ANC_FILTER_1;
                break;
            case ANC2:
                ancGain = gain;
                lorvevelFilterIndex = AB155x_ANC_INDEX.ANC_FILTER_2;
                break;
            case ANC3:
                ancGain = gain;
                lorvevelFilterIndex = AB155x_ANC_INDEX.ANC_FILTER_3;
                break;
            case ANC4:
                ancGain = gain;
                lorvevelFilterIndex = AB155x_ANC_INDEX.ANC_FILTER_4;
                break;
            case PassThrough1:
                passthruGain = gain;
                lorvevelFilterIndex = AB155x_ANC_INDEX.PASSTHRU_FILTER_1;
                break;
            case PassThrough2:
                passthruGain = gain;
                lorvevelFilterIndex = AB155x_ANC_INDEX.PASSTHRU_FILTER_2;
                break;
            case PassThrough3:
                passthruGain = gain;
                lorvevelFilterIndex = AB155x_ANC_INDEX.PASSTHRU_FILTER_3;
                break;
        }
        // Both the device-side view (index and per-family gains) and the UI view (filter and gain)
        // are stored, so later replies and the NV write-back can rebuild either one.
        mSdkAncSettings.setAncGain(ancGain);
        mSdkAncSettings.setPassthruGain(passthruGain);
        mSdkAncSettings.setAncPassthruFilter(lorvevelFilterIndex);
        mSdkAncSettings.setGain(gain);
        mSdkAncSettings.setFilter(customFilter);
        return lorvevelFilterIndex;
    }

    /**
     * Copies each gesture and action id pair into the API type, keeping order.
     */
    List<LorvevelGestureSettings> ConvertToGestureSettings(List<LorvevelGestureInfo> list) {
        List<LorvevelGestureSettings> rtn = new ArrayList<LorvevelGestureSettings>();
        for (int i = 0; i < list.size(); i++) {
            LorvevelGestureSettings tmp = new LorvevelGestureSettings(list.get(i).getGestureId(), list.get(i).getActionId());
            rtn.add(tmp);
        }
        return rtn;
    }

    /**
     * Copies each gesture and action id pair into the internal type, keeping order.
     */
    List<LorvevelGestureInfo> ConvertToGestureInfo(List<LorvevelGestureSettings> list) {
        List<LorvevelGestureInfo> rtn = new ArrayList<LorvevelGestureInfo>();
        for (int i = 0; i < list.size(); i++) {
            LorvevelGestureInfo tmp = new LorvevelGestureInfo(list.get(i).getGestureId(), list.get(i).getActionId());
            rtn.add(tmp);
        }
        return rtn;
    }

    /**
     * The manager reports completed stages by simple class name; only the stages below end a flow
     * here, and any other stage's success is ignored.
     */
    @Override
    public void OnRespSuccess(String className) {
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        // Caches the running flow's channel and behavior as the confirmed find-me state, then
        // reports them.
        if (className.equals(MmiStageFindMe.class.getSimpleName())) {
            gLogger.d(TAG, "OnRespSuccess - MmiStageFindMe");
            LorvevelMyBudsInfo lorvevelMyBudsInfo = new LorvevelMyBudsInfo();
            if (LorvevelSDK.mRunningFlow != null) {
                mFindMeChannel = (int) LorvevelSDK.mRunningFlow.getParameter().get(KEY_DEVICE_CHANNEL);
                mFindMeState = (int) LorvevelSDK.mRunningFlow.getParameter().get(KEY_BEHAVIOR);
                lorvevelMyBudsInfo.setTargetDeviceChannel(mFindMeChannel);
                lorvevelMyBudsInfo.setBehavior(mFindMeState);
            }
            LorvevelMyBudsMsg lorvevelMyBudsMsg = new LorvevelMyBudsMsg(lorvevelMyBudsInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelMyBudsMsg);
        } else if (!mIsPartnerExisting && className.equals(MmiStageSetClassicDeviceName.class.getSimpleName())) {
            gLogger.d(TAG, "OnRespSuccess - SetClassicDeviceName");
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            if (LorvevelSDK.mRunningFlow != null) {
                String deviceName = (String) LorvevelSDK.mRunningFlow.getParameter().get(KEY_DEVICE_NAME);
                lorvevelBaseMsg.setMsgContent(deviceName);
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if (mIsPartnerExisting && className.equals(MmiStageSetClassicDeviceNameRelay.class.getSimpleName())) {
            gLogger.d(TAG, "OnRespSuccess - SetClassicDeviceNameRelay");
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            if (LorvevelSDK.mRunningFlow != null) {
                String deviceName = (String) LorvevelSDK.mRunningFlow.getParameter().get(KEY_DEVICE_NAME);
                lorvevelBaseMsg.setMsgContent(deviceName);
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if (className.equals(MmiStage_WriteNV.class.getSimpleName())) {
            gLogger.d(TAG, "OnRespSuccess - MmiStage_WriteNV");
            if (LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS) {
                LinkedList<LorvevelAncSettings> list = new LinkedList<LorvevelAncSettings>();
                list.add(mSdkAncSettings);
                LorvevelAncStatusMsg lorvevelAncSettingsMsg = new LorvevelAncStatusMsg(list);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelAncSettingsMsg);

            }
        }
    }

    /**
     * A timeout fails the running flow with a message naming the flow kind and moves the queue on.
     */
    @Override
    public void onResponseTimeout() {
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = null;
        if (LorvevelSDK.mRunningFlow != null) {
            gLogger.d(TAG, "onResponseTimeout: " + LorvevelSDK.mRunningFlow.getFlowEnum());
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelSDK.mRunningFlow.getMsgID());
            lorvevelBaseMsg.setMsgContent("TIMEOUT: " + LorvevelSDK.mRunningFlow.getFlowEnum());
        }
        updateResult(LorvevelStatusCode.STATUS_TIMEOUT, lorvevelBaseMsg);
    }

    /**
     * Reached when the manager stops after a failed stage; the flow ends as a FAIL carrying the
     * stage's class name.
     */
    @Override
    public void onStopped(String className) {
        gLogger.d(TAG, "onStopped: " + className);
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = null;
        if (LorvevelSDK.mRunningFlow != null) {
            gLogger.d(TAG, "onStopped: " + LorvevelSDK.mRunningFlow.getFlowEnum());
            lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelSDK.mRunningFlow.getMsgID());
            lorvevelBaseMsg.setMsgContent("FAIL: " + className);
        }
        updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
    }

    @Override
    public void OnFindMeState(byte currentStage) {
        gLogger.d(TAG, "OnFindMeState");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
    }

    /**
     * Stores each side's level; the flow completes on the partner's reply, or on the agent's when
     * no partner exists. Example with partner: agent 80 is stored, then partner 70 reports master
     * 80, slave 70.
     */
    @Override
    public void OnBattery(byte side, byte percentage) {
        gLogger.d(TAG, "OnBattery: role= " + side + ", level= " + percentage);
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }

        // The agent reply ends the request only in single-device mode, since with a partner a
        // second reply is still expected.
        boolean isReport = false;
        if (side == AgentPartnerEnum.AGENT.getId()) {
            if (!mIsPartnerExisting){
                isReport = true;
            }
        } else if (side == AgentPartnerEnum.PARTNER.getId()) {
            isReport = true;
        }
        // In single-device mode the partner level is reset to -1 so no stale value is reported.
        if (side == AgentPartnerEnum.AGENT.getId()){
            mLorvevelDevice.setBatteryInfo(percentage);
            if (isReport){
                mLorvevelDevicePartner.setBatteryInfo(-1);
            }
        } else {
            mLorvevelDevicePartner.setBatteryInfo(percentage);
        }

        // Battery replies that arrive while another flow is running still update the stored levels
        // but end nothing.
        if (isReport && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(mLorvevelDevice.getBatteryInfo());
            batteryInfo.setSlaveLevel(mLorvevelDevicePartner.getBatteryInfo());
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            lorvevelBaseMsg.setMsgContent(batteryInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    @Override
    public void OnAncTurnOn(byte result) {
        mAncOnOffStatus = result;
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
    }

    @Override
    public void OnPassThrough(byte result) {
        mAncOnOffStatus = result;
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
    }

    /**
     * Completes only when the running flow asked for filter 0; the filter is read from the running
     * flow's parameters as set by setAncSetting.
     */
    @Override
    public void OnAncTurnOff(byte result) {
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        int customFilter = (int) LorvevelSDK.mRunningFlow.getParameter().get(ANC_PASSTHRU_FILTER);
        if (customFilter == 0) {
            LinkedList<LorvevelAncSettings> list = new LinkedList<LorvevelAncSettings>();
            list.add(mSdkAncSettings);
            LorvevelAncStatusMsg lorvevelAncSettingsMsg = new LorvevelAncStatusMsg(list);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelAncSettingsMsg);

        }
    }

    @Override
    public void OnAncCalibrationFailed(AgentPartnerEnum agentPartnerEnum) {

    }

    /**
     * Only type 0, the leakage result, is handled. A nonzero status fails the flow at once; other
     * types leave it running.
     */
    @Override
    public void OnAncAdaptiveStatus(byte type, byte status, byte[] data, AgentPartnerEnum agentPartnerEnum) {
        gLogger.d(TAG, "OnAncAdaptiveStatus");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }

        // The check applies to every type, so any error status ends the running flow, whatever it
        // is.
        if(status != 0x00){
            String error_msg = "Status is wrong: " + status;
            gLogger.d(TAG, "OnAncAdaptiveStatus: " + error_msg);
            updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
            return;
        }

        switch (type) {
            case 0x00:  //Start and return leakage result
                if (data != null) {
                    // A valid result is three bytes starting with 0x01: byte 1 for the agent, byte
                    // 2 for the partner. Data of another shape sends no result from this callback.
                    if (data[0] == 0x01 && data.length == 3) {
                        LorvevelSealingInfo sealingInfo = new LorvevelSealingInfo();
                        // Agent and partner values are placed on the right or left side by
                        // mIsAgentRight, so the TWS query should run first.
                        if (mIsAgentRight) {
                            sealingInfo.setRightSealing(data[1] == 0x00 ? 0 : data[1]);
                            sealingInfo.setLeftSealing(data[2] == 0x00 ? 0 : data[2]);
                        } else {
                            sealingInfo.setLeftSealing(data[1] == 0x00 ? 0 : data[1]);
                            sealingInfo.setRightSealing(data[2] == 0x00 ? 0 : data[2]);
                        }
                        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SEALING_STATUS);
                        lorvevelBaseMsg.setMsgContent(sealingInfo);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
                    }
                } else {
                    String error_msg = "Response data is invalid.";
                    gLogger.d(TAG, "OnAncAdaptiveStatus: " + error_msg);
                    updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                }
                break;

        }
    }

    /**
     * The side flag is stored locally and in LorvevelSDK even with no flow running; the device
     * channels are set only while a flow runs.
     */
    @Override
    public void notifyAgentIsRight(boolean agentIsRight) {
        gLogger.d(TAG, "notifyAgentIsRight: " + agentIsRight);
        mIsAgentRight = agentIsRight;
        LorvevelSDK.getInst().gIsAgentRightSideDevice = agentIsRight;
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        if (agentIsRight) {
            mLorvevelDevice.setChannel(AudioChannel.STEREO_RIGHT);
            mLorvevelDevicePartner.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            mLorvevelDevice.setChannel(AudioChannel.STEREO_LEFT);
            mLorvevelDevicePartner.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }

    /**
     * Updates the partner flag that many flows branch on, and completes GET_TWS_CONNECT_STATUS
     * with it as a Boolean.
     */
    @Override
    public void notifyPartnerIsExisting(boolean partnerExisting) {
        gLogger.d(TAG, "notifyPartnerIsExisting");
        mIsPartnerExisting = partnerExisting;
        LorvevelSDK.getInst().gIsPartnerExisting = mIsPartnerExisting;
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        if (LorvevelSDK.mRunningFlow != null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.TWS_STATUS);
            lorvevelBaseMsg.setMsgContent(mIsPartnerExisting);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    @Override
    public void notifyQueryVpLanguage(List<String> list) {
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
    }

    @Override
    public void notifyGetVpIndex(byte index) {
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
    }

    @Override
    public void notifySetVpIndex(boolean status) {
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
    }

    /**
     * Stores the device filter index and the ANC gain from hundredths, e.g. 75 gives 0.75;
     * completion is left to the pass-through gain reply.
     */
    @Override
    public void notifyAncStatus(byte ancStatus, short ancGain) {
        gLogger.d(TAG, "notifyAncStatus");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        mSdkAncSettings.setAncGain(ancGain / 100.0);
        mSdkAncSettings.setAncPassthruFilter(ancStatus);
    }

    /**
     * Maps the device byte to the smart switch value by adding one: 0 gives 1, 1 gives 2.
     */
    @Override
    public void notifyGameModeState(byte state) {
        gLogger.d(TAG, "notifyGameModeState");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        lorvevelBaseMsg.setMsgContent(state + 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    /**
     * Last reply of the ANC get: adds the pass-through gain, derives the UI filter and its gain
     * from the stored state, then completes the flow.
     */
    @Override
    public void notifyGetPassThruGain(short ancPassThruGain) {
        gLogger.d(TAG, "notifyGetPassThruGain");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        mSdkAncSettings.setPassthruGain(ancPassThruGain / 100.0);
        int filter = queryCustomFilter();
        double gain = mSdkAncSettings.queryGain(filter);
        mSdkAncSettings.setFilter(filter);
        mSdkAncSettings.setGain(gain);
        LinkedList<LorvevelAncSettings> list = new LinkedList<LorvevelAncSettings>();
        list.add(mSdkAncSettings);
        LorvevelAncStatusMsg lorvevelAncSettingsMsg = new LorvevelAncStatusMsg(list);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelAncSettingsMsg);
    }

    /**
     * Completes the set only when not saving; on the save path the NV write finishes it instead.
     */
    @Override
    public void notifySetAncPassThruGain(short ancPassThruGain) {
        gLogger.d(TAG, "notifySetAncPassThruGain");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        if (!mSdkAncSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> list = new LinkedList<LorvevelAncSettings>();
            list.add(mSdkAncSettings);
            LorvevelAncStatusMsg lorvevelAncSettingsMsg = new LorvevelAncStatusMsg(list);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelAncSettingsMsg);
        }
    }

    /**
     * The NV bytes are stored for any running flow, but the write-back starts only for a
     * SET_ANC_SETTINGS flow that asked to save.
     */
    @Override
    public void notifyReadAncNv(byte[] ancData) {
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        mSdkAncSettings.setAncData(ancData);
        if (LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS && mSdkAncSettings.getSaveOrNot()) {
            saveAncSettingToNv();
        }
    }

    /**
     * Unsolicited device changes; none checks the running flow and each goes through
     * updateGlobalResult, so no queued flow is ended. Unknown module IDs are ignored.
     */
    @Override
    public void notifyUpdateDeviceStatus(int moduleId, int value) {
        gLogger.d(TAG, "notifyUpdateDeviceStatus");
        // Updates the stored device index, then builds a fresh settings object, not the shared
        // one, with the UI filter and the matching stored gain.
        if (moduleId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            mSdkAncSettings.setAncPassthruFilter(value);
            int customFilter = queryCustomFilter();
            LinkedList<LorvevelAncSettings> list = new LinkedList<LorvevelAncSettings>();
            LorvevelAncSettings setting = new LorvevelAncSettings();
            setting.setFilter(customFilter);
            // ANC filters take the ANC gain, pass-through filters take the pass-through gain, and
            // off gets 0.0.
            if (customFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal() ||
                    customFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal() ||
                    customFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal() ||
                    customFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                setting.setGain(mSdkAncSettings.getAncGain());
            } else if (customFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal() ||
                    customFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal() ||
                    customFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()) {
                setting.setGain(mSdkAncSettings.getPassthruGain());
            } else {
                setting.setGain(0.0);
            }
            list.add(setting);
            LorvevelAncStatusMsg lorvevelAncSettingsMsg = new LorvevelAncStatusMsg(list);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelAncSettingsMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(value);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(-1);
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            lorvevelBaseMsg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(value);
            batteryInfo.setBoxLevel(-1);
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            lorvevelBaseMsg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
            batteryInfo.setMasterLevel(-1);
            batteryInfo.setSlaveLevel(-1);
            batteryInfo.setBoxLevel(value);
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            lorvevelBaseMsg.setMsgContent(batteryInfo);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.TWS_STATUS);
            lorvevelBaseMsg.setMsgContent(value == 0 ? false : true);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            getTwsConnectStatus(null);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
            lorvevelBaseMsg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            lorvevelBaseMsg.setMsgContent(value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    /**
     * 0xFF is taken as failure, 0x00 as disabled and any other value as enabled; the result ends
     * whatever flow is running.
     */
    @Override
    public void notifyIrOnOff(byte actStatus) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        if (actStatus == (byte) 0xFF) {
            updateResult(LorvevelStatusCode.STATUS_FAIL, lorvevelBaseMsg);
        } else {
            lorvevelBaseMsg.setMsgContent(actStatus == (byte) 0x00 ? false : true);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
        }
    }

    @Override
    public void notifyTouchOnOff(byte touchStatus) {

    }

    /**
     * The raw response bytes are the result content, unparsed.
     */
    @Override
    public void notifyCustomResp(byte[] response) {
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        lorvevelBaseMsg.setMsgContent(response);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public void notifyRhoDone(boolean isDone, int channel) {

    }

    @Override
    public void notifyA2dpInfo(A2dpInfo a2dpInfo) {

    }

    @Override
    public void notifyFieldTrialRelatedNV(byte type, FieldTrialRelatedNV fieldTrialRelatedNV) {

    }

    /**
     * Agent reply first: without a partner it reports the index, or fails when the agent has none.
     * With a partner it stores the index and waits; the partner reply then succeeds only on a
     * match. Example: agent 2, partner 2 gives 2; partner 1 fails.
     */
    @Override
    public void notifyGetVaIndex(byte failSide, boolean status, byte index) {
        gLogger.d(TAG, "notifyGetVaIndex");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }

        // Despite its name, failSide names the side this reply is from.
        if (failSide == AgentPartnerEnum.AGENT.getId()) {
            if (!status) {
                String error_msg = "Agent doesn't exist AI setting.";
                gLogger.d(TAG, "notifyGetVaIndex: " + error_msg);
                if (!mIsPartnerExisting){
                    updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                    return;
                }
            }

            if (!mIsPartnerExisting) {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                lorvevelBaseMsg.setMsgContent((int) index);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            }
            // Stored even after a failed agent read when a partner exists, so the partner
            // comparison uses whatever index came back.
            mGetAiIndex = (int) index;
        } else if (failSide == AgentPartnerEnum.PARTNER.getId()) {
            if (!status) {
                String error_msg = "Partner doesn't exist AI setting.";
                gLogger.d(TAG, "notifyGetVaIndex: " + error_msg);
                updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                return;
            }

            // Comparing against mGetAiIndex needs the agent reply to have come first in this flow.
            if (index == mGetAiIndex) {
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                lorvevelBaseMsg.setMsgContent((int) index);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            } else {
                String error_msg = "Agent and Partner have the different AI setting.";
                gLogger.d(TAG, "notifyGetVaIndex: " + error_msg);
                updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                return;
            }
        }
    }

    @Override
    public void notifySetVaIndex(byte role, boolean status) {
        gLogger.d(TAG, "notifySetVaIndex");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }

    }

    /**
     * Works only for GET_GESTURE_STATUS. The result is built once the last expected side has
     * replied: the partner, or the agent alone without one. Ids 9 and 10 are left out for all and
     * parity requests.
     */
    @Override
    public void notifyGetKeyMap(byte role, boolean status, List<LorvevelGestureInfo> gesture_info) {
        gLogger.d(TAG, "notifyGetKeyMap");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }

        if (LorvevelSDK.mRunningFlow != null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS) {
            // Same rule as OnBattery: with a partner, the agent reply is only a step.
            boolean isReport = false;
            if (role == AgentPartnerEnum.AGENT.getId()) {
                if (!mIsPartnerExisting){
                    isReport = true;
                }
            } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                isReport = true;
            }

            // Only the reporting reply's status is checked; a failed agent read with a partner
            // present does not fail the flow here.
            if (isReport && !status) { //either agent or partner fail, return fail.
                String error_msg = "GetGestureInfo has wrong status = " + status;
                gLogger.d(TAG, "notifyGetGestureInfo: " + error_msg);
                updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                return;
            }

            int get_gestureID = (int) LorvevelSDK.mRunningFlow.getParameter().get(KEY_GESTURE);
            List<LorvevelGestureInfo> rtn_list = new ArrayList<LorvevelGestureInfo>();
            // Example: read ids 1,2,9,10 give 1 and 2.
            if (get_gestureID == 255) {

                if (isReport) {
                    for (int i = 0; i < KeyActionInfo.gGotGestureSetting.size(); i++) {
                        //AB155x doesn't support gesture "DLONG"
                        if (KeyActionInfo.gGotGestureSetting.get(i).getGestureId() == 9 || KeyActionInfo.gGotGestureSetting.get(i).getGestureId() == 10) {
                            //Not handle for DLONG
                        } else {
                            rtn_list.add(KeyActionInfo.gGotGestureSetting.get(i));
                        }
                    }
                    gLogger.d(TAG, "GetGestureInfo: return all gesture info = " + getGestureInfoListString(rtn_list));
                    LorvevelGestureMsg lorvevelGestureMsg = new LorvevelGestureMsg(ConvertToGestureSettings(rtn_list));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelGestureMsg);
                }
            } else if (get_gestureID == 253 || get_gestureID == 254) { //return even/odd
                // Example: 254 with ids 2,3,4,10 gives 2 and 4; if nothing matches, the flow
                // fails.
                if (isReport) {
                    int remainder;
                    if (get_gestureID == 254) {
                        remainder = 0;
                    } else {
                        remainder = 1;
                    }

                    for (final LorvevelGestureInfo info : KeyActionInfo.gGotGestureSetting) {
                        if (info.getGestureId() == 9 || info.getGestureId() == 10) {
                            //AB155x doesn't support gesture "DLONG"
                        } else if (info.getGestureId() % 2 == remainder) {
                            LorvevelGestureInfo gestureInfo = new LorvevelGestureInfo();
                            gestureInfo.setGestureId(info.getGestureId());
                            gestureInfo.setActionId(info.getActionId());
                            rtn_list.add(gestureInfo);
                        }
                    }

                    if (rtn_list.size() > 0) {
                        gLogger.d(TAG, "GetGestureInfo: total gesture info = " + getGestureInfoListString(KeyActionInfo.gGotGestureSetting));
                        gLogger.d(TAG, "GetGestureInfo: returned gesture info = " + getGestureInfoListString(rtn_list));
                        LorvevelGestureMsg lorvevelGestureMsg = new LorvevelGestureMsg(ConvertToGestureSettings(rtn_list));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelGestureMsg);
                        return;
                    } else {
                        String error_msg = "It can't get corresponding gesture action id.";
                        gLogger.d(TAG, "notifyGetGestureInfo: " + error_msg);
                        updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                    }
                }
            } else {
                // Returns the first entry with the requested id; if none matches, the flow fails.
                if (isReport) {
                    for (final LorvevelGestureInfo info : KeyActionInfo.gGotGestureSetting) {
                        if (info.getGestureId() == get_gestureID) {
                            LorvevelGestureInfo gestureInfo = new LorvevelGestureInfo();
                            gestureInfo.setGestureId(info.getGestureId());
                            gestureInfo.setActionId(info.getActionId());
                            rtn_list.add(gestureInfo);

                            gLogger.d(TAG, "GetGestureInfo: total gesture info = " + getGestureInfoListString(KeyActionInfo.gGotGestureSetting));
                            gLogger.d(TAG, "GetGestureInfo: returned gesture info = " + getGestureInfoListString(rtn_list));
                            LorvevelGestureMsg lorvevelGestureMsg = new LorvevelGestureMsg(ConvertToGestureSettings(rtn_list));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelGestureMsg);
                            return;
                        }
                    }
                    String error_msg = "It can't get corresponding gesture action id.";
                    gLogger.d(TAG, "notifyGetGestureInfo: " + error_msg);
                    updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                }
            }
        }
    }

    @Override
    public void notifySetKeyMap(byte role, boolean status) {
        gLogger.d(TAG, "notifySetKeyMap");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
    }

    /**
     * NV reload ends both the gesture and the multi-AI set flows; other flows ignore it.
     */
    @Override
    public void notifyReloadNv(byte role, boolean status) {
        gLogger.d(TAG, "notifyReloadNv");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }

        if (LorvevelSDK.mRunningFlow != null && (LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS || LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS)) {
            gLogger.d(TAG, "notifyReloadNv: SetGestureInfo status= " + status + ", role= " + Converter.byte2HexStr(role));
            boolean isReport = false;
            if (role == AgentPartnerEnum.AGENT.getId()) {
                if (!mIsPartnerExisting){
                    isReport = true;
                }
            } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                isReport = true;
            }

            if (isReport) {
                if (!status) { //either agent or partner fail, return fail.
                    String error_msg = "SetGestureInfo has wrong status =" + status;
                    gLogger.d(TAG, "notifySetGestureInfo: " + error_msg);
                    updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                    return;
                }
                // On success the written list becomes the known state, so the next set merges
                // against what was written.
                KeyActionInfo.gGotGestureSetting = KeyActionInfo.gToSetGestureSetting;
                LorvevelGestureMsg lorvevelGestureMsg = new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.gToSetGestureSetting));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelGestureMsg);
            }
        } else if (LorvevelSDK.mRunningFlow != null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_MULTI_AI_STATUS) {
            // With a partner the partner's reload must succeed before the agent's counts; an agent
            // success that comes first, or any failure, fails the flow.
            if (role == AgentPartnerEnum.PARTNER.getId() && status) {
                //Partner set success, then Agent set it.
                mIsSetPartnerMultiAi = true;
            } else if (role == AgentPartnerEnum.AGENT.getId() && status && (!mIsPartnerExisting || mIsSetPartnerMultiAi)) {
                //Set success after reloading NV
                LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
                lorvevelBaseMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                lorvevelBaseMsg.setMsgContent(mSetAiIndex);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
            } else {
                String error_msg = "Set AI setting then reload Nv failed.";
                gLogger.d(TAG, "notifyReloadNv: " + error_msg);
                updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
            }
        }
    }

    @Override
    public void notifySetAudioPath(byte status) {

    }

    /**
     * Reports the smart switch value for game mode: enabled gives 2, disabled gives 1.
     */
    @Override
    public void onGameModeStateChanged(boolean isEnabled) {
        gLogger.d(TAG, "onGameModeStateChanged");
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        int musicStatus = 1;
        if (isEnabled) {
            musicStatus = 2;
        }
        lorvevelBaseMsg.setMsgContent(musicStatus);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    @Override
    public void onAudioPathChanged(byte audioPath) {

    }

    @Override
    public void notifyGetAntennaInfo(byte role, AntennaInfo antennaInfo) {

    }

    /**
     * Stores vendor and product ids; product id also fills the mid field. The agent reply
     * completes the device info flow when no partner exists; a partner reply completes it with
     * both devices. No running-flow check is made here, but updateResult skips the callback when
     * none runs.
     */
    @Override
    public void notifyFwInfo(byte role, String vid, String pid) {
        gLogger.d(TAG, "notifyFwInfo: role= " + role);
        if (role == AgentPartnerEnum.AGENT.getId()) {
            mLorvevelDevice.setDeviceVid(vid);
            mLorvevelDevice.setDevicePid(pid);
            mLorvevelDevice.setDeviceMid(pid);
            if (!mIsPartnerExisting) {
                LinkedList<LorvevelDevice> list = new LinkedList<LorvevelDevice>();
                list.add(mLorvevelDevice);
                LorvevelDeviceInfoMsg lorvevelDeviceInfoMsg = new LorvevelDeviceInfoMsg(list);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelDeviceInfoMsg);
            }
        } else {
            mLorvevelDevicePartner.setDeviceVid(vid);
            mLorvevelDevicePartner.setDevicePid(pid);
            mLorvevelDevicePartner.setDeviceMid(pid);
            LinkedList<LorvevelDevice> list = new LinkedList<LorvevelDevice>();
            list.add(mLorvevelDevice);
            list.add(mLorvevelDevicePartner);
            LorvevelDeviceInfoMsg lorvevelDeviceInfoMsg = new LorvevelDeviceInfoMsg(list);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelDeviceInfoMsg);
        }
    }

    /**
     * Stores each side's firmware version for the device info result; it does not complete the
     * flow.
     */
    @Override
    public void notifyFwVersion(byte role, String fwVersion) {
        gLogger.d(TAG, "notifyFwInfo: role= " + role);
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }

        if (role == AgentPartnerEnum.AGENT.getId()) {
            mLorvevelDevice.setFirmwareVer(fwVersion);
        } else {
            mLorvevelDevicePartner.setFirmwareVer(fwVersion);
        }
    }

    @Override
    public void notifySdkVersion(String version) {
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        LorvevelBaseMsg lorvevelBaseMsg = new LorvevelBaseMsg();
        lorvevelBaseMsg.setMessageId(LorvevelMessageID.SDK_INFO);
        lorvevelBaseMsg.setMsgContent(version);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, lorvevelBaseMsg);
    }

    /**
     * Stores each side's name for the device info result; it does not complete the flow.
     */
    @Override
    public void notifyDeviceName(byte role, boolean isClassic, boolean isDefaultName, String deviceName) {
        gLogger.d(TAG, "notifyDeviceName: role= " + role + ", deviceName=" + deviceName + ", isDefault= " + isDefaultName);
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
        // An empty name that is not flagged as default is ignored, keeping any earlier name.
        if (deviceName.length() == 0 && !isDefaultName) {
            return;
        }
        if (role == AgentPartnerEnum.AGENT.getId()) {
            mLorvevelDevice.setDeviceName(deviceName);
        } else {
            mLorvevelDevicePartner.setDeviceName(deviceName);
        }
    }

    @Override
    public void notifySetDeviceName(byte role, boolean status) {
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
    }

    @Override
    public void notifyDeviceAddr(byte role, boolean isClassic, String deviceAddr) {
        gLogger.d(TAG, "notifyDeviceAddr: role= " + role + ", deviceAddr=" + deviceAddr);
        if (LorvevelSDK.mRunningFlow == null) {
            gLogger.d(TAG, "mRunningFlow == null");
            return;
        }
    }

    /**
     * Device-side ANC filter indexes: 0 is off, 1 to 4 are ANC filters and 5 to 7 are pass-through
     * filters, as sent to turnAncOn and stored in NV byte 1.
     */
    private class AB155x_ANC_INDEX {
        public static final int ANC_OFF = 0;
        public static final int ANC_FILTER_1 = 1;
        public static final int ANC_FILTER_2 = 2;
        public static final int ANC_FILTER_3 = 3;
        public static final int ANC_FILTER_4 = 4;
        public static final int PASSTHRU_FILTER_1 = 5;
        public static final int PASSTHRU_FILTER_2 = 6;
        public static final int PASSTHRU_FILTER_3 = 7;
    }
}
