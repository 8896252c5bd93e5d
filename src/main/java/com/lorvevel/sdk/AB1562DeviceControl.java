/*
 * Turns each device-control call into a queued FlowObj and carries it to an MMI manager that talks
 * to an agent earbud and, through it, a partner earbud. A public get/set method puts its arguments
 * in a parameter map and hands the flow to LorvevelSDK. When the SDK runs the flow it calls
 * execFlow, which sends it to a do* method that issues one or more MMI requests. Replies come back
 * through the anonymous LorvevelMmiListener, which reads LorvevelSDK.mRunningFlow and its
 * parameters, builds a message and calls updateResult; that call reports to the flow's listener on
 * a new thread and asks the SDK to run the next flow. Unsolicited device events go through
 * updateGlobalResult instead, and cached state such as partner presence, agent side, ANC settings
 * and the KeyActionInfo gesture lists links one flow to the flows after it.
 */
package com.lorvevel.sdk;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1562.LorvevelMmiListener;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.A2dpInfo;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libmmi1562.model.KeyActionInfo;
import com.lorvevel.libmmi1562.stage.MmiStageFindMe;
import com.lorvevel.libmmi1562.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi1562.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi1562.stage.MmiStage_WriteNV;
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
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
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
 * One instance owns one agent device from the connector, a locally built partner device and one
 * LorvevelMmiMgr; every reply from that manager lands in the single listener created in the
 * constructor.
 */
public class AB1562DeviceControl extends SDKBaseControl implements LorvevelDeviceControl {
    /**
     * Also the key under which the listener is registered with the MMI manager in the constructor,
     * so changing it changes that registration key as well.
     */
    String TAG = "AB1562DeviceControl";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /* keys of the flow parameter maps */
    private final String KEY_DEVICE_NAME = "DEVICE_NAME";
    /**
     * Each key must match between the method that fills a flow's map and the do* method or
     * listener callback that reads it; a missing key gives null, and the cast to int then throws
     * on unboxing.
     */
    private final String KEY_DEVICE_CHANNEL = "DEVICE_CHANNEL";
    private final String KEY_BEHAVIOR = "BEHAVIOR";
    private final String KEY_MULTI_AI = "MULTIAI";

    /**
     * Holds the selector passed to getGestureStatus: 255 returns all gestures, 254 the even
     * gesture ids, 253 the odd ones, and any other value the single matching id.
     */
    private final String KEY_GESTURE = "GESTURE";
    private final String KEY_GESTURE_LIST = "GESTURELIST";
    /**
     * Holds the selector passed to resetGestureStatus: 255 clears every mapping, 254 resets the
     * even ids, and any other value resets the odd ids.
     */
    private final String KEY_RESET_GESTURE = "RESET_GESTURE";
    /**
     * Holds the UI_ANC_FILTER ordinal given to setAncSetting, not the device index in
     * AB1562_ANC_INDEX; queryLorvevelFilterAndSetSetting converts between the two.
     */
    private final String ANC_PASSTHRU_FILTER = "ANC_PASSTHRU_FILTER";
    /**
     * Stored as a double as the caller gave it; doSetAncSettings multiplies it by 100 and
     * truncates it to a short before sending.
     */
    private final String ANC_PASSTHRU_GAIN = "ANC_PASSTHRU_GAIN";
    private final String ANC_SAVE_OR_NOT = "ANC_SAVE_OR_NOT";
    /**
     * An int mode passed to turnAncOn for ANC filters and stored in bytes 8 to 11 of the NV
     * write-back data.
     */
    private final String ANC_FILTER_MODE = "ANC_FILTER_MODE";
    private final String KEY_AUTO_PAUSE_ONOFF = "AUTO_PAUSE_ONOFF";
    /**
     * Holds the raw command bytes; the matching RESP_CUSTOM_TYPE entry holds the response-type
     * byte given to sendCustomCommand.
     */
    private final String SEND_CUSTOM_CMD = "SEND_CUSTOM_CMD";
    private final String RESP_CUSTOM_TYPE = "RESP_CUSTOM_TYPE";
    /**
     * Holds 1 or 2: doSetSmartSwitchStatus maps 1 to game mode off and 2 to game mode on, and the
     * game-mode callbacks report the state with the same numbers.
     */
    private final String SMART_SWITCH_STATUS = "SMART_SWITCH_STATUS";
    /**
     * Holds a boxed Byte, so doSetShareMode's cast to byte needs the value put in as a byte; 0
     * means off and 2 means on as follower.
     */
    protected final String SHARE_MODE_ONOFF = "SHARE_MODE_ONOFF";

    /**
     * Cached from the last successful find-me response; doGetFindMyBuds answers from these two
     * fields without asking the device, so both read 0 until a find-me request has succeeded.
     */
    volatile int mFindMeChannel = 0;
    volatile int mFindMeState = 0;

    /**
     * Set by notifyAgentIsRight; it decides which sealing byte is the right ear and which parity
     * of gesture id belongs to the partner. volatile makes a write from a listener callback
     * visible to other threads.
     */
    volatile boolean mIsAgentRight = false;
    /**
     * Set by notifyPartnerIsExisting and by TWS_STATUS pushes in updateGlobalResult. It decides
     * whether the agent's or the partner's reply completes a flow and whether partner requests are
     * sent at all, so it should be current before partner-dependent flows run.
     */
    volatile boolean mIsPartnerExisting = false;

    LorvevelConnector mLorvevelConnector;
    LorvevelDevice mLorvevelDevice;
    /**
     * Address of the agent; it selects the host from the linker and is the address in the GATT or
     * SPP link parameters.
     */
    String mTargetAddr;
    AbstractHost mAbstractHost;
    /**
     * Built locally rather than taken from the connector; it is filled only from partner replies,
     * and doGetDeviceInfo gives it the agent's target address as its MAC.
     */
    LorvevelDevice mLorvevelDevicePartner;
    volatile boolean mIsSetPartnerMultiAi = false;
    /**
     * Last AI index requested by doSetMultiAiStatus, narrowed to a byte when sent.
     */
    volatile int mSetAiIndex = 0;
    /**
     * Index reported by the agent in notifyGetVaIndex; the partner's report is compared against
     * it, so the agent reply has to arrive first for a meaningful comparison.
     */
    volatile int mGetAiIndex = 0;

    /**
     * Last byte reported by OnAncTurnOn or OnPassThrough, written even when no flow is running.
     */
    volatile byte mAncOnOffStatus;
    /**
     * Last state from notifyShareModeState, starting at 0; doSetShareMode compares the requested
     * state against it and uses it to choose the follower flag.
     */
    volatile byte mShareModeState;
    /**
     * One shared settings object mutated by setters and ANC replies; the ANC status messages built
     * in the listener add this same instance to their list rather than a copy, whereas
     * notifyUpdateDeviceStatus builds a new one.
     */
    LorvevelAncSettings mSdkAncSettings;
    volatile short mAncPassThruGain;
    volatile byte mAncIndex;
    /**
     * Created in the constructor and registered with the MMI manager; all device replies for this
     * control arrive through it.
     */
    public LorvevelMmiListener mLorvevelMmiListener;

    /**
     * Created last in the constructor with the agent's address, host and link parameters; every
     * do* method sends its requests through it.
     */
    LorvevelMmiMgr mLorvevelMmiMgr;

    /**
     * Needs a connector that already holds a device with a target address and a linker with a host
     * for that address. The listener is built first, then the device fields, then the manager, and
     * the listener is registered only after the manager exists.
     */
    public AB1562DeviceControl(LorvevelConnector aConnector)
    {
        mLorvevelConnector = aConnector;

        // Each callback either completes LorvevelSDK.mRunningFlow through updateResult or
        // updateFailResult, updates cached state, or pushes an unsolicited event through
        // updateGlobalResult; most return early when no flow is running.
        mLorvevelMmiListener = new LorvevelMmiListener( ) {

            @Override
            public void OnRespSuccess(String aStageName) {

                // Stage successes that arrive with no running flow are only logged and do not
                // advance the flow queue.
                if(LorvevelSDK.mRunningFlow == null)
                {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // Stages are told apart by comparing the stage name the manager passes in with
                // each stage class's simple name.
                if( aStageName.equals( MmiStageFindMe.class.getSimpleName() )   )
                {
                    gLogger.d(TAG, "OnRespSuccess - MmiStageFindMe");
                    LorvevelMyBudsInfo info = new LorvevelMyBudsInfo();
                    if(LorvevelSDK.mRunningFlow != null) {
                        // Reads the requested channel and behaviour back from the running flow's
                        // map and caches them, so a later GET_FIND_MY_BUDS can answer without
                        // asking the device.
                        mFindMeChannel = (int) LorvevelSDK.mRunningFlow.getParameter().get(KEY_DEVICE_CHANNEL);
                        mFindMeState = (int) LorvevelSDK.mRunningFlow.getParameter().get(KEY_BEHAVIOR);
                        info.setTargetDeviceChannel(mFindMeChannel);
                        info.setBehavior(mFindMeState);
                    }
                    LorvevelMyBudsMsg msg = new LorvevelMyBudsMsg( info );
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS , msg);
                } else if( !mIsPartnerExisting && aStageName.equals( MmiStageSetClassicDeviceName.class.getSimpleName() )   )
                {
                    // The plain name stage completes the flow only when no partner exists; with a
                    // partner only the relay stage does, matching the partner flag that
                    // doSetDeviceName passed to setClassicDeviceName.
                    gLogger.d(TAG, "OnRespSuccess - SetClassicDeviceName");
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId( LorvevelMessageID.DEVICE_NAME );

                    if(LorvevelSDK.mRunningFlow != null) {
                        // The reply echoes the name the caller asked for from the flow parameters,
                        // not a name read back from the device.
                        String deviceName = (String) LorvevelSDK.mRunningFlow.getParameter().get(KEY_DEVICE_NAME);
                        msg.setMsgContent(deviceName);
                    }
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS , msg);

                } else if( mIsPartnerExisting && aStageName.equals( MmiStageSetClassicDeviceNameRelay.class.getSimpleName() )   )
                {
                    gLogger.d(TAG, "OnRespSuccess - SetClassicDeviceNameRelay");
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId( LorvevelMessageID.DEVICE_NAME );
                    if(LorvevelSDK.mRunningFlow != null) {
                        String deviceName = (String) LorvevelSDK.mRunningFlow.getParameter().get(KEY_DEVICE_NAME);
                        msg.setMsgContent(deviceName);
                    }
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS , msg);
                } else if( aStageName.equals( MmiStage_WriteNV.class.getSimpleName() )   )
                {
                    // A WriteNV success completes only a SET_ANC_SETTINGS flow, which is the path
                    // doSetAncSettings takes when saving; for any other running flow nothing is
                    // reported here.
                    gLogger.d(TAG, "OnRespSuccess - MmiStage_WriteNV");

                    if (LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS) {
                        LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                        list.add(mSdkAncSettings);
                        LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg( list );
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS , msg);
                    }

                }
            }

            @Override
            public void onResponseTimeout() {

                // On a timeout the running flow ends with STATUS_TIMEOUT and content "TIMEOUT: "
                // plus the flow enum; updateResult then starts the next queued flow.
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                LorvevelBaseMsg msg = null;
                if(LorvevelSDK.mRunningFlow != null) {
                    gLogger.d(TAG, "onResponseTimeout: " + LorvevelSDK.mRunningFlow.getFlowEnum());
                    msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelSDK.mRunningFlow.getMsgID());
                    msg.setMsgContent("TIMEOUT: " + LorvevelSDK.mRunningFlow.getFlowEnum());
                }
                updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
            }

            @Override
            public void onStopped(String aStageName) {
                // A stopped stage ends the running flow as STATUS_FAIL with content "FAIL: " plus
                // the stage name, using the flow's own message id.
                gLogger.d(TAG, "onStopped: " + aStageName);

                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                LorvevelBaseMsg msg = null;
                if(LorvevelSDK.mRunningFlow != null) {
                    gLogger.d(TAG, "onStopped: " + LorvevelSDK.mRunningFlow.getFlowEnum());
                    msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelSDK.mRunningFlow.getMsgID());
                    msg.setMsgContent("FAIL: " + aStageName);
                }

                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);

            }

            @Override
            public void OnGameModeStateChanged(boolean isGameModeEnabled) {
                gLogger.d( TAG, "onGameModeStateChanged" );
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
                // Maps the boolean to the numbers doSetSmartSwitchStatus accepts: false gives 1
                // and true gives 2.
                int musicStatus = 1;
                if( isGameModeEnabled )
                {
                    musicStatus = 2;
                }
                msg.setMsgContent( musicStatus );
                updateResult( LorvevelStatusCode.STATUS_SUCCESS, msg );
            }

            @Override
            public void OnBattery(byte role, byte level) {
                gLogger.d( TAG, "OnBattery: role= " + role + ", level= " + level );
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }
                // With a partner, only the partner's report completes the flow; without one the
                // agent's does. doGetBatteryInfo requests the agent first, so a partner reply that
                // arrives after the agent's finds both levels cached.
                boolean isReport = false;
                if( role ==  AgentPartnerEnum.AGENT.getId() )
                {
                    if(mIsPartnerExisting == false)
                    {
                        isReport = true;
                    }
                }
                else if( role == AgentPartnerEnum.PARTNER.getId() )
                {
                    isReport = true;
                }

                // Any role that is not the agent, including an unknown role id, updates the
                // partner device's battery level.
                if( role ==  AgentPartnerEnum.AGENT.getId() )
                {
                    mLorvevelDevice.setBatteryInfo( level );
                }
                else
                {
                    mLorvevelDevicePartner.setBatteryInfo( level );
                }

                // Battery reports during other flows only refresh the cached levels; only a
                // GET_BATTERY_INFO flow receives a message.
                if( isReport  && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO)
                {
                    LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                    // The master level is the agent's cached level and the slave level is the
                    // partner's.
                    batteryInfo.setMasterLevel( mLorvevelDevice.getBatteryInfo() );
                    batteryInfo.setSlaveLevel( mLorvevelDevicePartner.getBatteryInfo() );

                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId( LorvevelMessageID.BATTERY_STATUS );
                    msg.setMsgContent( batteryInfo );
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS ,  msg);
                }

            }

            @Override
            public void notifyIrOnOff(byte irStatus) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId( LorvevelMessageID.AUTO_PAUSE );
                // 0xFF fails the flow; any other byte counts as on when nonzero, so 0x01 reports
                // true and 0x00 reports false.
                if( irStatus == (byte)0xFF )
                {
                    updateResult(LorvevelStatusCode.STATUS_FAIL ,  msg);
                }
                else
                {
                    msg.setMsgContent(irStatus!=0?true:false);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS ,  msg);
                }

            }

            @Override
            public void notifyCustomResp(byte [] resp) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
                // The raw response bytes go to the caller unchanged under the SEND_CUSTOM_CMD
                // message id.
                msg.setMsgContent(resp);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS ,  msg);
            }

            @Override
            public void notifyA2dpInfo(A2dpInfo aA2dpInfo) {

            }

            @Override
            public void notifyFieldTrialRelatedNV(byte role, FieldTrialRelatedNV aRsp) {

            }

            @Override
            public void OnAncTurnOn(byte data) {
                // The status is stored before the running-flow check, so it is kept even when no
                // flow is waiting.
                mAncOnOffStatus = data;

                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

            }

            @Override
            public void OnPassThrough(byte data) {
                mAncOnOffStatus = data;

                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }
            }

            @Override
            public void OnAncTurnOff(byte data) {

                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // Completes the flow only when the requested filter parameter equals ANC_OFF; for
                // other filters the gain acknowledgement in notifySetAncPassThruGain completes
                // SET_ANC_SETTINGS instead.
                int customFilter = (int) LorvevelSDK.mRunningFlow.getParameter().get(ANC_PASSTHRU_FILTER);
                if (customFilter == AB1562_ANC_INDEX.ANC_OFF) {
                    LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                    list.add(mSdkAncSettings);
                    LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            }

            @Override
            public void OnAncAdaptiveStatus(byte cmd_type, byte status, byte[] data, AgentPartnerEnum agentPartner ) {
                gLogger.d(TAG, "OnAncAdaptiveStatus");
                if (LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }
                else if (status != 0) {
                    // A nonzero status fails the running flow with the status value in the
                    // message.
                    String error_msg ="Status is wrong: " + status;
                    gLogger.d(TAG, "OnAncAdaptiveStatus: " + error_msg);
                    updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                    return;
                }

                // Only command type 0 produces a result; other types are dropped without
                // completing the flow.
                switch(cmd_type) {
                    case 0: // sealing status
                        if (data == null) {
                            String error_msg = "Responsed data is invaid.";
                            gLogger.d(TAG, "OnAncAdaptiveStatus: "+ error_msg);
                            updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                        } else if ((data[0] == 1) && (data.length == 3)) {
                            LorvevelSealingInfo info = new LorvevelSealingInfo();
                            // Byte 1 belongs to the agent and byte 2 to the partner, so the agent
                            // side picks which ear each byte fills; with the agent on the right,
                            // {1,5,7} gives right 5 and left 7.
                            if (mIsAgentRight) {
                                info.setRightSealing(data[1] != 0x00 ? data[1] : 0);
                                info.setLeftSealing(data[2] != 0x00 ? data[2] : 0);
                            } else {
                                info.setLeftSealing(data[1] != 0x00 ? data[1] : 0);
                                info.setRightSealing(data[2] != 0x00 ? data[2] : 0);
                            }
                            LorvevelBaseMsg msg = new LorvevelBaseMsg();
                            msg.setMessageId(LorvevelMessageID.SEALING_STATUS);
                            msg.setMsgContent(info);
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS , msg);
                        }
                        break;
                    default:
                        break;

                }
            }

            @Override
            public void notifyAgentIsRight(boolean isRightChannel) {
                gLogger.d(TAG, "notifyAgentIsRight: " + isRightChannel);
                // The side is stored locally and in the SDK singleton before the running-flow
                // check, so it is known even when no flow is running.
                mIsAgentRight = isRightChannel;
                LorvevelSDK.getInst().gIsAgentRightSideDevice = isRightChannel;
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // The partner always gets the opposite stereo channel from the agent.
                if( isRightChannel )
                {
                    mLorvevelDevice.setChannel( AudioChannel.STEREO_RIGHT );
                    mLorvevelDevicePartner.setChannel( AudioChannel.STEREO_LEFT );
                }
                else
                {
                    mLorvevelDevice.setChannel( AudioChannel.STEREO_LEFT );
                    mLorvevelDevicePartner.setChannel( AudioChannel.STEREO_RIGHT );
                }

            }

            @Override
            public void notifyPartnerIsExisting(boolean isPartnerExisting) {
                gLogger.d(TAG, "notifyPartnerIsExisting");
                // Partner presence is stored locally and in the SDK singleton before the
                // running-flow check, so later flows see it even when nothing is waiting.
                mIsPartnerExisting = isPartnerExisting;
                LorvevelSDK.getInst().gIsPartnerExisting = mIsPartnerExisting;
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // Only GET_TWS_CONNECT_STATUS completes here, with a Boolean content;
                // doGetTwsConnectStatus asks for the agent channel before partner existence, so
                // the side is usually known by the time this reply arrives.
                if(LorvevelSDK.mRunningFlow != null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS) {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId(LorvevelMessageID.TWS_STATUS);
                    msg.setMsgContent(mIsPartnerExisting);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }

            }

            @Override
            public void notifyAncStatus(byte ancOnOffStatus, short ancGain) {
                gLogger.d(TAG,"notifyAncStatus");
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // The device reports gain in hundredths: 1250 becomes 12.5.
                mSdkAncSettings.setAncGain( ancGain/100.0 );
                // Stores the device filter index, not a UI ordinal, and sends no result;
                // GET_ANC_SETTINGS completes in notifyGetPassThruGain, which is why
                // doGetAncSettings asks for the status before the gain.
                mSdkAncSettings.setAncPassthruFilter(ancOnOffStatus);


            }

            @Override
            public void notifyGameModeState(byte state) {
                gLogger.d(TAG,"notifyGameModeState");
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
                int musicStatus = state + 1;
                msg.setMsgContent(musicStatus);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            @Override
            public void notifyGetPassThruGain(short passThruGain) {
                gLogger.d(TAG,"notifyGetPassThruGain");
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // The device reports the gain in hundredths, so 350 becomes 3.5.
                mSdkAncSettings.setPassthruGain( passThruGain/100.0 );

                // Turns the cached device index into a UI ordinal and sets the reported filter and
                // gain from it, so this reply depends on notifyAncStatus having stored the index
                // first.
                int customFilter = queryCustomFilter();
                double ancGain = mSdkAncSettings.queryGain( customFilter );
                mSdkAncSettings.setFilter(customFilter);
                mSdkAncSettings.setGain(ancGain);
                LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                list.add( mSdkAncSettings );
                LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg( list );
                // This completes whatever flow is running; there is no check of the flow type
                // here.
                updateResult(LorvevelStatusCode.STATUS_SUCCESS , msg);

            }

            @Override
            public void notifyDeviceType(boolean isTWS) {

            }

            @Override
            public void notifySetAncPassThruGain(short gain) {
                gLogger.d(TAG,"notifySetAncPassThruGain");
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // Without saving, the gain acknowledgement completes SET_ANC_SETTINGS, except when
                // ANC is turned off, which OnAncTurnOff completes. With
                // saving, completion waits for the NV write success handled in OnRespSuccess.
                if(!mSdkAncSettings.getSaveOrNot()
                        && mSdkAncSettings.getAncPassthruFilter() != AB1562_ANC_INDEX.ANC_OFF) {
                    LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                    list.add(mSdkAncSettings);
                    LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(list);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }

            }

            @Override
            public void notifyReadAncNv(byte[] ancData) {

                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // Stores the NV data read in doSetAncSettings before it turns ANC on and writes
                // the settings back.
                mSdkAncSettings.setAncData(ancData);
            }

            @Override
            public void notifyGetVaIndex(byte role, boolean isVaExist, byte vaIndex) {
                gLogger.d(TAG, "notifyGetVaIndex");
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // The agent's report records its index for the later partner comparison; it
                // completes the flow alone only when no partner exists, and a missing VA setting
                // returns without any result.
                if(role ==  AgentPartnerEnum.AGENT.getId())
                {
                    if (isVaExist == false) {
                        gLogger.d(TAG, "notifyGetVaIndex: Agent doesn't exist AI setting.");
                        return;
                    } else if (mIsPartnerExisting == false) {
                        LorvevelBaseMsg msg = new LorvevelBaseMsg();
                        msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                        msg.setMsgContent((int)vaIndex);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    }
                    // Stored even when the flow was just completed, so the value stays available
                    // to a later partner report.
                    mGetAiIndex = (int)vaIndex;
                }
                else if (role ==  AgentPartnerEnum.PARTNER.getId())
                {
                    if (isVaExist == false) {
                        String error_msg = "Partner doesn't exist AI setting.";
                        gLogger.d(TAG, "notifyGetVaIndex: " + error_msg);
                        updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                    } else if (vaIndex == mGetAiIndex) {
                        LorvevelBaseMsg msg = new LorvevelBaseMsg();
                        msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                        msg.setMsgContent((int)vaIndex);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    } else {
                        String error_msg = "Agent and Partner have the different AI setting.";
                        gLogger.d(TAG, "notifyGetVaIndex: " + error_msg);
                        updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                    }
                }

            }

            @Override
            public void notifySetVaIndex(byte role, boolean setResult) {
                gLogger.d(TAG, "notifySetVaIndex");
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

            }

            @Override
            public void notifyGetKeyMap(byte role, boolean isNvExist, List<LorvevelGestureInfo> gesture_info) {
                gLogger.d(TAG, "notifyGetKeyMap");
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // Gesture replies complete only GET_GESTURE_STATUS; as with battery, the partner's
                // reply completes the flow when a partner exists, otherwise the agent's does.
                if(LorvevelSDK.mRunningFlow != null && LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS) {
                boolean isReport = false;
                if (role == AgentPartnerEnum.AGENT.getId()) {
                    if (mIsPartnerExisting == false) {
                        isReport = true;
                    }
                } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                    isReport = true;
                }

                if (isReport && isNvExist) {
                    // Reads the shared list KeyActionInfo.gGotGestureSetting, which
                    // doGetGestureStatus clears before asking the device.
                    int get_gestureID = (int) LorvevelSDK.mRunningFlow.getParameter().get(KEY_GESTURE);
                    List<LorvevelGestureInfo> rtn_list = new ArrayList<>();

                    if (get_gestureID == 255) {
                        if (isReport) {
                            gLogger.d(TAG, "GetGestureInfo: return all gesture info = " + getGestureInfoListString(KeyActionInfo.gGotGestureSetting));
                            LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.gGotGestureSetting));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        }
                    } else if (get_gestureID == 254 || get_gestureID == 253) {
                        if (isReport) {
                            int remainder;
                            // Filters by parity; with cached ids 1, 2, 3 and 4, selector 254
                            // returns 2 and 4, and 253 returns 1 and 3.
                            if (get_gestureID == 254) remainder = 0; // even gesture ids
                            else remainder = 1; // odd gesture ids
                            for (LorvevelGestureInfo info : KeyActionInfo.gGotGestureSetting) {
                                if (info.getGestureId() % 2 == remainder) {
                                    LorvevelGestureInfo gestureInfo = new LorvevelGestureInfo();
                                    gestureInfo.setGestureId(info.getGestureId());
                                    gestureInfo.setActionId(info.getActionId());
                                    rtn_list.add(gestureInfo);
                                }
                            }

                            // When no cached id has the requested parity, the flow fails rather
                            // than returning an empty list.
                            if (rtn_list.size() > 0) {
                                gLogger.d(TAG, "GetGestureInfo: total gesture info = " + getGestureInfoListString(KeyActionInfo.gGotGestureSetting));
                                gLogger.d(TAG, "GetGestureInfo: returned gesture info = " + getGestureInfoListString(rtn_list));

                                LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(rtn_list));
                                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                            }
                            else{
                                String error_msg = "It can't get corresponding gesture action id.";
                                gLogger.d(TAG, "notifyGetGestureInfo: " + error_msg);
                                updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                            }
                        }

                    } else {
                        if (isReport) {
                            // Returns only the first entry whose id matches; no match falls
                            // through to the failure below.
                            for (LorvevelGestureInfo info : KeyActionInfo.gGotGestureSetting) {
                                if (info.getGestureId() == get_gestureID) {
                                    LorvevelGestureInfo gestureInfo = new LorvevelGestureInfo();
                                    gestureInfo.setGestureId(info.getGestureId());
                                    gestureInfo.setActionId(info.getActionId());
                                    rtn_list.add(gestureInfo);
                                    gLogger.d(TAG, "GetGestureInfo: total gesture info = " + getGestureInfoListString(KeyActionInfo.gGotGestureSetting));
                                    gLogger.d(TAG, "GetGestureInfo: returned gesture info = " + getGestureInfoListString(rtn_list));
                                    LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(rtn_list));
                                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                                    return;
                                }
                            }

                            String error_msg = "It can't get corresponding gesture action id.";
                            gLogger.d(TAG, "notifyGetGestureInfo: " + error_msg);
                            updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                        }
                    }
                } else if (isReport && !isNvExist) {
                    // A reporting side without stored key-map NV fails the flow.
                    String error_msg = "GetGestureInfo has wrong status = "+ isNvExist;
                    gLogger.d(TAG, "notifyGetGestureInfo: " + error_msg);
                    updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                }


            }

            }

            @Override
            public void notifySetKeyMap(byte role, boolean setResult) {
                gLogger.d(TAG, "notifySetKeyMap");
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }
            }

            @Override
            public void notifyReloadNv(byte role, boolean setResult) {
                gLogger.d(TAG, "notifyReloadNv");
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }


                // Both set and reset flows finish on the reload-NV acknowledgement, using the same
                // agent-or-partner rule as the other two-sided replies.
                if(LorvevelSDK.mRunningFlow != null && (LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS
                    || LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS)) {
                    gLogger.d(TAG, "notifyReloadNv: SetGestureInfo status= " + setResult + ", role= " + Converter.byte2HexStr(role));
                    boolean isReport = false;
                    if (role == AgentPartnerEnum.AGENT.getId()) {
                        if (mIsPartnerExisting == false) {
                            isReport = true;
                        }
                    } else if (role == AgentPartnerEnum.PARTNER.getId()) {
                        isReport = true;
                    }

                    if (isReport) {
                        if (setResult == true) {
                            // On success the requested list becomes the cached list by reference
                            // assignment, so both names refer to the same list from here on.
                            KeyActionInfo.gGotGestureSetting = KeyActionInfo.gToSetGestureSetting;
                            LorvevelGestureMsg msg = new LorvevelGestureMsg(ConvertToGestureSettings(KeyActionInfo.gToSetGestureSetting));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                        } else {
                            String error_msg = "SetGestureInfo has wrong status =" + setResult;
                            gLogger.d(TAG, "notifySetGestureInfo: " + error_msg);
                            updateFailResult(LorvevelSDK.mRunningFlow, error_msg);
                            return;
                        }
                    }
                }
            }

            @Override
            public void notifyGetAntennaInfo(byte role, AntennaInfo antennaInfo) {

            }

            @Override
            public void notifyFwInfo(byte role, String vid, String pid) {
                gLogger.d(TAG, "notifyFwInfo: role= " + role);
                // Has no running-flow check. getFwInfo is the last request doGetDeviceInfo sends
                // for each role, so this reply completes GET_DEVICE_INFO: the agent's reply when
                // there is no partner, otherwise the partner's.
                if(role ==  AgentPartnerEnum.AGENT.getId())
                {
                    mLorvevelDevice.setDeviceVid( vid );
                    mLorvevelDevice.setDevicePid( pid );
                    mLorvevelDevice.setDeviceMid( pid );

                    if(mIsPartnerExisting == false) {
                        LinkedList<LorvevelDevice> list = new LinkedList<>();
                        list.add(mLorvevelDevice);
                        LorvevelDeviceInfoMsg msg = new LorvevelDeviceInfoMsg(list);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS , msg);
                    }
                }
                else
                {
                    mLorvevelDevicePartner.setDeviceVid( vid );
                    mLorvevelDevicePartner.setDevicePid( pid );
                    mLorvevelDevicePartner.setDeviceMid( pid );

                    // The message lists the agent first and then the partner.
                    LinkedList<LorvevelDevice> list = new LinkedList<>();
                    list.add(mLorvevelDevice);
                    list.add(mLorvevelDevicePartner);
                    LorvevelDeviceInfoMsg msg = new LorvevelDeviceInfoMsg(list);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS , msg);
                }
            }

            @Override
            public void notifyFwVersion(byte role , String vr) {
                gLogger.d(TAG, "notifyFwInfo: role= " + role);

                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // Only caches the version; the device-info message is sent later from
                // notifyFwInfo.
                if(role ==  AgentPartnerEnum.AGENT.getId())
                {
                    mLorvevelDevice.setFirmwareVer(vr);
                }
                else
                {
                    mLorvevelDevicePartner.setFirmwareVer(vr);
                }


            }

            @Override
            public void notifyDeviceName(byte role, boolean isClassicBT, boolean isDefault, String deviceName) {
                gLogger.d(TAG, "notifyDeviceName: role= " + role + ", deviceName=" + deviceName + ", isDefault= " + isDefault);
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // An empty name counts only when it is flagged as the default; an empty
                // non-default name leaves the cached name as it was.
                if( deviceName.length() == 0 && isDefault == false )
                {
                    return;
                }

                if(role ==  AgentPartnerEnum.AGENT.getId())
                {
                    mLorvevelDevice.setDeviceName(deviceName);
                }
                else
                {
                    mLorvevelDevicePartner.setDeviceName(deviceName);
                }
            }

            @Override
            public void notifySetDeviceName(byte role, boolean result) {

                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

            }

            @Override
            public void notifyUpdateDeviceStatus(int aEventId, int statusCode) {
                gLogger.d(TAG, "notifyUpdateDeviceStatus");
                // These events are unsolicited: none of them checks or completes the running flow,
                // and updateGlobalResult does not start the next queued flow.
                if( aEventId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue() )
                {
                    // statusCode is taken as a device filter index; 9, for example, maps to
                    // PassThrough1 and the pushed gain becomes the cached pass-through gain.
                    mSdkAncSettings.setAncPassthruFilter(statusCode);
                    int customFilter = queryCustomFilter();

                    LinkedList<LorvevelAncSettings> list = new LinkedList<>();
                    LorvevelAncSettings setting = new LorvevelAncSettings();

                    setting.setFilter( customFilter );

                    // ANC filters report the cached ANC gain, pass-through filters the cached
                    // pass-through gain, and OFF or an unknown index reports 0.
                    if (customFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()
                            || customFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()
                            || customFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()
                            || customFilter == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                        setting.setGain(mSdkAncSettings.getAncGain());
                    } else if(customFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal()
                            || customFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal()
                            || customFilter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()
                    ){
                        setting.setGain(mSdkAncSettings.getPassthruGain());
                    } else {
                        setting.setGain(0);
                    }
                    list.add( setting );

                    LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg( list );
                    updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS ,  msg);
                }
                else if( aEventId == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue() )
                {

                    // -1 marks the levels this event does not carry.
                    LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                    batteryInfo.setMasterLevel(statusCode);
                    batteryInfo.setSlaveLevel(-1);
                    batteryInfo.setBoxLevel(-1);

                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId( LorvevelMessageID.BATTERY_STATUS );
                    msg.setMsgContent( batteryInfo );
                    updateGlobalResult( LorvevelStatusCode.STATUS_SUCCESS ,  msg);
                }
                else if( aEventId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue() )
                {

                    LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                    batteryInfo.setMasterLevel(-1);
                    batteryInfo.setSlaveLevel(statusCode);
                    batteryInfo.setBoxLevel(-1);

                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId( LorvevelMessageID.BATTERY_STATUS );
                    msg.setMsgContent( batteryInfo );
                    updateGlobalResult( LorvevelStatusCode.STATUS_SUCCESS ,  msg);
                }
                else if( aEventId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue() )
                {

                    LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                    batteryInfo.setMasterLevel(-1);
                    batteryInfo.setSlaveLevel(-1);
                    batteryInfo.setBoxLevel(statusCode);

                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId( LorvevelMessageID.BATTERY_STATUS );
                    msg.setMsgContent( batteryInfo );
                    updateGlobalResult( LorvevelStatusCode.STATUS_SUCCESS ,  msg);
                }
                else if( aEventId == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue() )
                {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId( LorvevelMessageID.TWS_STATUS );
                    // A nonzero state means the partner is present; updateGlobalResult also copies
                    // this Boolean into mIsPartnerExisting.
                    msg.setMsgContent( statusCode != 0 );
                    updateGlobalResult( LorvevelStatusCode.STATUS_SUCCESS ,  msg);
                    // Queues a GET_TWS_CONNECT_STATUS flow with no listener to refresh the agent
                    // side and partner presence after the change.
                    getTwsConnectStatus(null);
                }
                else if( aEventId == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue() )
                {
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId( LorvevelMessageID.TOUCH_STATUS );
                    msg.setMsgContent( statusCode );
                    updateGlobalResult( LorvevelStatusCode.STATUS_SUCCESS ,  msg);
                }
            }

            @Override
            public void notifySetShareModeStatus(byte status) {
                gLogger.d(TAG, "notifySetShareModeStatus: " + Converter.byte2HexStr(status));
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    return;
                }

                // A nonzero status fails the flow with the status in hex; zero reports
                // STATE_SET_SUCCESS.
                if( status != 0 )
                {
                    updateFailResult( LorvevelSDK.mRunningFlow, "Failed to set share mode: status= " + Converter.byte2HexStr(status));
                }
                else
                {
                    LorvevelShareModeInfo info = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
                    LorvevelBaseMsg msg = new LorvevelBaseMsg();
                    msg.setMessageId( LorvevelMessageID.SHARE_MODE_STATE );
                    msg.setMsgContent( info );
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS ,  msg);
                }
            }

            @Override
            public void notifyShareModeState(byte state) {
                gLogger.d(TAG, "notifyShareModeState: state= " + Converter.byte2HexStr(state));
                // The state is cached before anything else so doSetShareMode can compare against
                // it; with no running flow it is pushed as a global event instead.
                mShareModeState = state;

                LorvevelShareModeInfo info = new LorvevelShareModeInfo(state);
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId( LorvevelMessageID.SHARE_MODE_STATE );
                msg.setMsgContent( info );
                if(LorvevelSDK.mRunningFlow == null) {
                    gLogger.d(TAG, "mRunningFlow == null");
                    updateGlobalResult( LorvevelStatusCode.STATUS_SUCCESS ,  msg );
                }
                else
                {
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS ,  msg );
                }

            }
        };

        // The agent device and its host come from the connector, and both must exist before the
        // manager is built below.
        mLorvevelDevice = mLorvevelConnector.getDevice();
        mTargetAddr = mLorvevelDevice.getTargetAddr();
        mAbstractHost = mLorvevelConnector.getLorvevelLinker().getHost(mTargetAddr);

        mLorvevelDevicePartner = new LorvevelDevice();
        mLorvevelDevicePartner.setPreferredProtocol( mLorvevelDevice.getPreferredProtocol() ); //inherit the agent's preferred protocol
        mSdkAncSettings = new LorvevelAncSettings();

        LinkParam linkParam;
        // BLE as the preferred protocol selects GATT link parameters; any other protocol selects
        // SPP.
        if(mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ){
            linkParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
        }else{
            linkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr());
        }
        mLorvevelMmiMgr = new LorvevelMmiMgr( mTargetAddr, mAbstractHost, linkParam );
        mLorvevelMmiMgr.addListener(TAG, mLorvevelMmiListener);
        mLorvevelMmiMgr.setMgrStopWhenFail(true);
    }

    public LorvevelDevice getDevice()
    {
        return mLorvevelDevice;
    }

    /**
     * Pushes only TWS, ANC, battery and share-mode messages, marking them as push and passing them
     * to onGlobalChanged; other ids are dropped. It neither touches the running flow nor starts
     * the next one.
     */
    private void updateGlobalResult(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        gLogger.d(TAG,"updateGlobalResult");

        switch(msg.getMsgID())
        {
            // TWS_STATUS content must be a Boolean; after updating the partner flags this case
            // runs on into the pushed group below, since it has no break.
            case TWS_STATUS:
                mIsPartnerExisting = (boolean)msg.getMsgContent();
                LorvevelSDK.getInst().gIsPartnerExisting = mIsPartnerExisting;
                gLogger.d(TAG, "mIsPartnerExisting=" + mIsPartnerExisting);
            case ANC_STATUS:
            case BATTERY_STATUS:
            case SHARE_MODE_STATE:
                msg.setPush(true);
                onGlobalChanged(code, msg);
                break;
            default:
                break;
        }

    }

    /**
     * Reports on a new thread: GET flows and SEND_CUSTOM_CMD go to onGlobalRead and the listener's
     * onRead, and SET flows go to onGlobalChanged and onChanged. Flow types not listed get no
     * callback, and a null listener skips only the per-flow callback.
     */
    private void doCallbackByThread(FlowObj resultFlowObj, LorvevelStatusCode code, LorvevelBaseMsg msg) {

        // The flow object is captured when this is called, so the thread reports to that flow even
        // after runNextFlow has replaced LorvevelSDK.mRunningFlow; separate threads give no
        // ordering between successive results.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions thrown by the listeners are caught and logged, so they never
                    // reach the caller or stop the queue.
                    switch(resultFlowObj.getFlowEnum())
                    {
                        case GET_DEVICE_INFO:

                        case GET_ANC_SETTINGS:
                        case GET_AUTO_PLAY_PAUSE_STATUS:
                        case GET_MULTI_AI_STATUS:
                        case GET_FIND_MY_BUDS:
                        case GET_GESTURE_STATUS:
                        case GET_RUNNING_OTA_INFO:
                        case GET_TWS_CONNECT_STATUS:

                        case GET_SEALING_STATUS:
                        case GET_BATTERY_INFO:
                        case GET_SMART_SWITCH_STATUS:
                        case GET_SHARE_MODE_STATE:
                        case SEND_CUSTOM_CMD:
                            onGlobalRead(code, msg);
                            if (resultFlowObj.getListener() != null) {
                                gLogger.d(TAG, "updateOnRead: " + resultFlowObj.getFlowEnum());
                                resultFlowObj.getListener().onRead(code, msg);
                            }
                            break;

                        case SET_DEVICE_NAME:

                        case SET_ANC_SETTINGS:
                        case SET_AUTO_PLAY_PAUSE_STATUS:
                        case SET_MULTI_AI_STATUS:
                        case SET_FIND_MY_BUDS:
                        case SET_GESTURE_STATUS:
                        case SET_SMART_SWITCH_STATUS:
                        case RESET_GESTURE_STATUS:
                        case SYNC_CRC_WITH_DEVICE:
                        case SET_SHARE_MODE:
                            onGlobalChanged(code, msg);
                            if (resultFlowObj.getListener() != null) {
                                gLogger.d(TAG, "updateOnChanged: " + resultFlowObj.getFlowEnum());
                                resultFlowObj.getListener().onChanged(code, msg);
                            }
                            break;
                    }
                } catch (Exception e) {
                    gLogger.e(e);
                }
            }
        }).start();

    }


    /**
     * Completes the running flow: it starts the callback thread while holding the shared lock,
     * then always calls runNextFlow. If the lock is not obtained, or no flow is running, no
     * callback happens but the queue still advances.
     */
    void updateResult(LorvevelStatusCode code , LorvevelBaseMsg msg)
    {
        gLogger.d(TAG,"updateResult");

        boolean locked = false;
        try
        {

            // First tries the lock without waiting and then waits up to 3000 ms; an interrupt
            // during the wait lands in the catch below. The lock covers only starting the thread,
            // not the listener calls.
            if( LorvevelSDK.gFairLocker.tryLock() ||  LorvevelSDK.gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS) )
            {
                locked = true;

                if(LorvevelSDK.mRunningFlow != null )
                {
                    doCallbackByThread( LorvevelSDK.mRunningFlow , code, msg);

                }

            }

        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (locked) {
                LorvevelSDK.gFairLocker.unlock();
            }
        }

        // Runs outside the lock and after any failure, so every result, including cancel and fail,
        // moves the queue on.
        LorvevelSDK.getInst().runNextFlow();

    }

    @Override
    public void getTwsConnectStatus(LorvevelDeviceListener listener) {

        // Only queues the flow; the work happens in doGetTwsConnectStatus when the SDK runs it.
        FlowObj flowObj  = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_TWS_CONNECT_STATUS , LorvevelMessageID.TWS_STATUS , listener );
        LorvevelSDK.getInst().addFlow( flowObj );

    }

    /**
     * Sends two requests; the flow completes when notifyPartnerIsExisting replies, by which point
     * the agent side has normally been reported too.
     */
    public void doGetTwsConnectStatus(FlowObj flowObj){
        gLogger.d(TAG,"doGetTwsConnectStatus-begin");

        mLorvevelMmiMgr.checkAgentChannel();
        mLorvevelMmiMgr.checkPartnerExistence();

        gLogger.d(TAG,"doGetTwsConnectStatus-end");
    }

    @Override
    public void getDeviceInfo(LorvevelDeviceListener listener) {

        FlowObj flowObj  = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_DEVICE_INFO , LorvevelMessageID.DEVICE_INFO , listener );


        LorvevelSDK.getInst().addFlow( flowObj );

    }

    /**
     * Roles, connectability and MAC are set here at once, while name, version and VID/PID arrive
     * in replies. The partner branch uses mIsPartnerExisting as it stands when the flow starts, so
     * a TWS status check should come first.
     */
    public void doGetDeviceInfo(FlowObj flowObj) {
        gLogger.d(TAG,"doGetDeviceInfo-begin");
        mLorvevelMmiMgr.checkAgentChannel();

        mLorvevelMmiMgr.getClassicDeviceName(AgentPartnerEnum.AGENT);
        mLorvevelMmiMgr.getFwVersion(AgentPartnerEnum.AGENT);
        mLorvevelMmiMgr.getFwInfo(AgentPartnerEnum.AGENT);

        // With a partner, the agent becomes TWS_MASTER and connectable, and the partner becomes
        // TWS_SLAVE and not connectable.
        if( mIsPartnerExisting )
        {
            mLorvevelMmiMgr.getClassicDeviceName(AgentPartnerEnum.PARTNER);

            // Both devices get the agent's target address as their MAC.
            mLorvevelDevice.setDeviceMAC( mLorvevelDevice.getTargetAddr() );
            mLorvevelMmiMgr.getFwVersion(AgentPartnerEnum.PARTNER);
            mLorvevelMmiMgr.getFwInfo(AgentPartnerEnum.PARTNER);

            mLorvevelDevice.setRole( DeviceRole.TWS_MASTER );
            mLorvevelDevice.setConnectable(true);

            mLorvevelDevicePartner.setDeviceMAC( mLorvevelDevice.getTargetAddr() );
            mLorvevelDevicePartner.setRole( DeviceRole.TWS_SLAVE );
            mLorvevelDevicePartner.setConnectable(false);
        }
        else
        {
            mLorvevelDevice.setRole( DeviceRole.MASTER );
            mLorvevelDevice.setConnectable(true);
        }
        gLogger.d(TAG,"doGetDeviceInfo-end");
    }



    @Override
    public void setDeviceName(String deviceName, LorvevelDeviceListener listener) {

        HashMap<String, Object> param = new HashMap<>();
        param.put(KEY_DEVICE_NAME, deviceName);
        FlowObj flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.SET_DEVICE_NAME,
                LorvevelMessageID.DEVICE_NAME, param, listener);
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    /**
     * Earbuds with no partner are cancelled before anything is sent; otherwise the partner flag
     * selects between the plain and relay name stages that OnRespSuccess waits for.
     */
    public void doSetDeviceName(FlowObj flowObj) {
        gLogger.d(TAG,"setDeviceName-begin");
        // The earbud check comes from the SDK's device type, so other device types may rename
        // without a partner.
        if ((LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS) && (mIsPartnerExisting == false)) {
            String error_msg = "Partner is not found.";
            updateCancelResult(flowObj, error_msg);
            gLogger.d(TAG, "setDeviceName: " + error_msg);
        } else {
            String deviceName = (String) flowObj.getParameter().get(KEY_DEVICE_NAME);
            mLorvevelMmiMgr.setClassicDeviceName(deviceName, mIsPartnerExisting);
        }
        gLogger.d(TAG,"setDeviceName-end");
    }
    @Override
    public void getFindMyBuds(LorvevelDeviceListener listener) {

    }

    /**
     * Answers at once from the cached find-me values, so it completes the flow without any device
     * request.
     */
    public void doGetFindMyBuds(FlowObj flowObj)  {
        gLogger.d(TAG,"doGetFindMyBuds-begin");

        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(mFindMeChannel);
        myBudsInfo.setBehavior(mFindMeState);

        LorvevelMyBudsMsg msg = new LorvevelMyBudsMsg( myBudsInfo );
        msg.setMsgContent(myBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        gLogger.d(TAG,"doGetFindMyBuds-end");
    }


    @Override
    public void setFindMyBuds(int targetDeviceChannel, int behavior, LorvevelDeviceListener listener) {

    }

    /**
     * Channel and behaviour are read from the flow map; values outside the switch cases leave
     * their bytes at 0.
     */
    public void doSetFindMyBuds(FlowObj flowObj) {
        gLogger.d(TAG,"doSetFindMyBuds-begin");

        int channel = (int) flowObj.getParameter().get( KEY_DEVICE_CHANNEL );
        int behavior = (int) flowObj.getParameter().get( KEY_BEHAVIOR );

        byte ringOnOff = 0;
        byte lightOnOff = 0;
        byte findMeRecipient = 0;

        // map the target channel to the find-me recipient
        switch(channel)
        {
            // Channel 0 or 3 maps to recipient 2, 1 to 1, 2 to 0, and any other channel to 0.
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
            default:
                break;
        }

        // 1: ring, 2: light, 3: ring and light
        switch(behavior)
        {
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
            default:
                break;
        }

        // The argument order is light, ring, recipient; channel 1 with behaviour 3 sends findMe(1,
        // 1, 1). The result arrives as the MmiStageFindMe success.
        mLorvevelMmiMgr.findMe(lightOnOff, ringOnOff, findMeRecipient);

        gLogger.d(TAG,"doSetFindMyBuds-end");
    }


    /**
     * Clears the shared cached list before asking, so notifyGetKeyMap filters only what this
     * request returns.
     */
    public void doGetGestureStatus(FlowObj flowObj) {
        gLogger.d(TAG,"doGetGestureStatus-begin");
        KeyActionInfo.gGotGestureSetting.clear();
        gLogger.d(TAG, "mIsPartnerExisting = " + mIsPartnerExisting);
        mLorvevelMmiMgr.getKeyMap(true, mIsPartnerExisting);
        gLogger.d(TAG,"doGetGestureStatus-end");
    }

    /**
     * The flow passed in supplies only the message id; updateResult reports to
     * LorvevelSDK.mRunningFlow, so callers pass the running flow. The content is "CANCEL: " plus
     * the reason, and the queue then advances.
     */
    void updateCancelResult(FlowObj flowObj , String errorMsg)
    {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMsgID());
        msg.setMsgContent("CANCEL: "+errorMsg);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
    }

    /**
     * Same as updateCancelResult but with STATUS_FAIL and a "FAIL: " prefix.
     */
    void updateFailResult(FlowObj flowObj , String errorMsg)
    {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMsgID());
        msg.setMsgContent("FAIL: "+errorMsg);
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }
    /**
     * Merges the request into the cached mapping: requested entries first, then each cached entry
     * whose id was not requested. With cached {1:a, 2:b, 3:c} and request {2:x}, the list to set
     * is {2:x, 1:a, 3:c}.
     */
    public void doSetGestureStatus(FlowObj flowObj) {
        gLogger.d(TAG,"doSetGestureStatus-begin");

        List<LorvevelGestureSettings> infoList = (List<LorvevelGestureSettings>) flowObj.getParameter().get( KEY_GESTURE_LIST );
        gLogger.d(TAG, "From API: gesture info = " + getGestureInfoListString(ConvertToGestureInfo(infoList)));
        gLogger.d(TAG, "Got Before: gesture info = " + getGestureInfoListString(KeyActionInfo.gGotGestureSetting)); //gesture list before set
        // Assigned before the partner check, so a cancelled request still leaves this list holding
        // the requested entries.
        KeyActionInfo.gToSetGestureSetting = ConvertToGestureInfo(infoList);

        // Without a partner, every requested id must belong to the agent's side: even ids when the
        // agent is right, odd ids when it is left.
        if (mIsPartnerExisting != true && IsSetGestureToExistChannel(KeyActionInfo.gToSetGestureSetting) != true ) {
            String error_msg = "SetGestureInfo to partner, but partner does not exist.";
            gLogger.d(TAG, "SetGestureStatus: " + error_msg);
            updateCancelResult(flowObj, error_msg);
            return;
        }

        // Checks each cached entry against every requested id, so the cost grows with the product
        // of the two list sizes.
        for(int i=0; i< KeyActionInfo.gGotGestureSetting.size() ; i++){
            boolean toAdd = true;
            for(int j=0; j < infoList.size(); j++){
                if(infoList.get(j).getGestureId() == KeyActionInfo.gGotGestureSetting.get(i).getGestureId()){
                    toAdd = false;
                    break;
                }
            }
            if(toAdd){
                KeyActionInfo.gToSetGestureSetting.add(KeyActionInfo.gGotGestureSetting.get(i));
            }
        }

        gLogger.d(TAG, "To set after Combined: gesture info = " + getGestureInfoListString(KeyActionInfo.gToSetGestureSetting));
        gLogger.d(TAG, "mIsPartnerExisting = " + mIsPartnerExisting);

        // Completion arrives in notifyReloadNv, which then makes the list set here the cached one.
        mLorvevelMmiMgr.setKeyMap(true, mIsPartnerExisting);
        gLogger.d(TAG,"doSetGestureStatus-end");

    }

    /**
     * Builds a log string such as "<GestureID,ActionID> <1,5> <2,6> " and returns "null" for a
     * null or empty list.
     */
    private String getGestureInfoListString(List<LorvevelGestureInfo> gesture_info) {
        String rtn = "";
        if(gesture_info != null && gesture_info.size() != 0) {
            rtn += "<GestureID,ActionID> ";
            for(LorvevelGestureInfo info : gesture_info){
                rtn += "<" + info.getGestureId() + "," + info.getActionId() + "> ";
            }
        }else{
            rtn = "null";
        }
        return rtn;
    }

    /**
     * Returns true only when no id belongs to the partner's side; an empty list returns true.
     */
    private boolean IsSetGestureToExistChannel(List<LorvevelGestureInfo> list){
        if(mIsAgentRight){
            //odd gesture ids belong to the left side (the partner)
            for(int i=0; i<list.size(); i++){
                if((list.get(i).getGestureId() % 2) == 1){
                    return false;
                }
            }
            return true;
        }else{
            //even gesture ids belong to the right side (the partner)
            for(int i=0; i<list.size(); i++){
                if(( list.get(i).getGestureId() % 2) == 0){
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Builds the list to set from the cached mapping and sends it through setKeyMap; completion
     * comes from notifyReloadNv like a normal set.
     */
    public void doResetGestureStatus(FlowObj flowObj) {
        gLogger.d(TAG,"doResetGestureStatus-begin");

        int reset_gestureID = (int) flowObj.getParameter().get( KEY_RESET_GESTURE );

        // 255 clears the list to set, so setKeyMap is sent with no mappings.
        if(reset_gestureID == 255) {
            KeyActionInfo.gToSetGestureSetting.clear();
        } else {
            gLogger.d(TAG, "mIsAgentRight=" + mIsAgentRight);
            // Without a partner, resetting the partner's parity is cancelled: odd ids (253) when
            // the agent is right, even ids (254) when it is left.
            if ((mIsPartnerExisting != true && mIsAgentRight && reset_gestureID == 253) ||
                    ( mIsPartnerExisting != true && mIsAgentRight != true && reset_gestureID == 254) ) {
                String error_msg = "ResetGestureInfo to partner, but partner does not exist.";
                gLogger.d(TAG, "flowObj: " + error_msg);
                updateCancelResult(flowObj, error_msg);
                return;
            }

            // Only 254 selects even ids; 253 and any other value remove the odd ids.
            int remainder;
            if (reset_gestureID == 254) remainder = 0; //reset even gesture ids
            else remainder = 1; //reset odd gesture ids
            gLogger.d(TAG, "Reset gesture ID = " + reset_gestureID);
            gLogger.d(TAG, "Got Before: gesture info = " + getGestureInfoListString(KeyActionInfo.gGotGestureSetting)); //gesture list before set
            List<LorvevelGestureInfo> infoList = new ArrayList<>();

            // Keeps the entries of the other parity in a new list; with cached ids 1 to 4 and 254,
            // 1 and 3 remain. The cached list itself is left unchanged until the reload succeeds.
            for(int i=0; i< KeyActionInfo.gGotGestureSetting.size() ; i++) {
                if((KeyActionInfo.gGotGestureSetting.get(i).getGestureId() % 2) != remainder){
                    infoList.add(KeyActionInfo.gGotGestureSetting.get(i));
                }
            }
            KeyActionInfo.gToSetGestureSetting = infoList;
        }
        gLogger.d(TAG, "To set after Combined: gesture info = " + getGestureInfoListString(KeyActionInfo.gToSetGestureSetting));
        gLogger.d(TAG, "mIsPartnerExisting = " + mIsPartnerExisting);
        mLorvevelMmiMgr.setKeyMap(true, mIsPartnerExisting);
        gLogger.d(TAG,"doResetGestureStatus-end");
    }

    /**
     * Needs a partner, since notifyGetVaIndex reports only after comparing both sides; without one
     * the flow is cancelled.
     */
    public void doGetMultiAiStatus(FlowObj flowObj) {
        gLogger.d(TAG,"doGetMultiAiStatus-begin");

        if (mIsPartnerExisting == false) {
            String error_msg = "Partner is not found.";
            updateCancelResult(flowObj, error_msg);
            gLogger.d(TAG, "doGetMultiAiStatus: " + error_msg);
            gLogger.d(TAG,"doGetMultiAiStatus-end");
            return;
        }

        mLorvevelMmiMgr.getVaIndex(true, true);
        gLogger.d(TAG,"doGetMultiAiStatus-end");
    }


    /**
     * The index is read and stored before the partner check, so a cancelled request still updates
     * mSetAiIndex.
     */
    public void doSetMultiAiStatus(FlowObj flowObj) {
        gLogger.d(TAG,"doSetMultiAiStatus-begin");

        // The narrowing cast when sending keeps only the low byte, so 300 is sent as 44.
        mSetAiIndex = (int) flowObj.getParameter().get( KEY_MULTI_AI );
        gLogger.d(TAG,"doSetMultiAiStatus: Ai index = " + mSetAiIndex);

        if (mIsPartnerExisting == false) {
            String error_msg = "Partner is not found.";
            updateCancelResult(flowObj, error_msg);
            gLogger.d(TAG, "doSetMultiAiStatus: " + error_msg);
            gLogger.d(TAG,"doSetMultiAiStatus-end");
            return;
        }

        mIsSetPartnerMultiAi = false;
        mLorvevelMmiMgr.setVaIndex ((byte)mSetAiIndex, true);
        gLogger.d(TAG,"doSetMultiAiStatus-end");
    }

    @Override
    public void getRunningOTAInfo(LorvevelDeviceListener listener) {

        FlowObj flowObj  = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_RUNNING_OTA_INFO , LorvevelMessageID.FOTA_STATUS , listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    /**
     * Answers from the SDK's stored FOTA status without asking the device, unless earbuds have no
     * partner, in which case the flow is cancelled.
     */
    public void doGetRunningOTAInfo(FlowObj flowObj) {
        gLogger.d(TAG,"doGetRunningOTAInfo-begin");

        if ((LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS) && (mIsPartnerExisting == false)) {
            String error_msg = "Partner is not found.";
            updateCancelResult(flowObj, error_msg);
            gLogger.d(TAG, "doGetRunningOTAInfo: " + error_msg);
            gLogger.d(TAG,"doGetRunningOTAInfo-end");
            return;
        }

        LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
        otaInfo.setFotaStatus(LorvevelSDK.getInst().gFotaStatus);

        LorvevelOTAInfoMsg msg = new LorvevelOTAInfoMsg( otaInfo );
        updateResult(LorvevelStatusCode.STATUS_SUCCESS , msg);
        gLogger.d(TAG,"doGetRunningOTAInfo-end");
    }

    @Override
    public void getAncSetting(LorvevelDeviceListener aListener) {
        gLogger.d(TAG,"getAncSetting-begin");

        FlowObj mmiFlowObj  = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_ANC_SETTINGS , LorvevelMessageID.ANC_STATUS , aListener );
        LorvevelSDK.getInst().addFlow( mmiFlowObj );
        gLogger.d(TAG,"getAncSetting-end");
    }

    /**
     * The status request comes first so notifyAncStatus has cached the filter and ANC gain before
     * notifyGetPassThruGain builds the reply and completes the flow.
     */
    public void doGetAncSettings(FlowObj mmiFlowObj) {
        gLogger.d(TAG,"doGetAncSettings-begin");

        //ANC status
        mLorvevelMmiMgr.getAncStatus();
        //PassThru Gain
        mLorvevelMmiMgr.getPassThruGain();

        gLogger.d(TAG,"doGetAncSettings-end");
    }


    /**
     * Copies the filter, gain, save flag and mode into the map when called; the caller's settings
     * object is not kept.
     */
    @Override
    public void setAncSetting(LorvevelAncSettings ancSettings, boolean saveOrNot, LorvevelDeviceListener listener) {
        gLogger.d(TAG,"setAncSetting-begin");

        HashMap<String, Object> param = new HashMap<>();
        param.put(ANC_PASSTHRU_FILTER, ancSettings.getFilter());
        param.put(ANC_PASSTHRU_GAIN, ancSettings.getGain());
        param.put(ANC_SAVE_OR_NOT, saveOrNot);
        param.put(ANC_FILTER_MODE, ancSettings.getAncMode());

        FlowObj mmiFlowObj  = new FlowObj( LorvevelSDK.FLOW_ENUM.SET_ANC_SETTINGS , LorvevelMessageID.ANC_STATUS , param, listener );
        LorvevelSDK.getInst().addFlow( mmiFlowObj );
        gLogger.d(TAG,"setAncSetting-end");
    }

    /**
     * OFF turns ANC off and sets gain 0 without an NV save. Otherwise it may read NV, turns ANC
     * on, sets the gain and may write NV back. Completion is the gain acknowledgement without
     * saving, the turn-off callback for OFF, or the NV write success when saving.
     */
    public void doSetAncSettings(FlowObj mmiFlowObj) {
        gLogger.d(TAG,"doSetAncSettings-begin");

        int customFilter = (int)mmiFlowObj.getParameter().get(ANC_PASSTHRU_FILTER);
        double gain = (double)mmiFlowObj.getParameter().get(ANC_PASSTHRU_GAIN);
        boolean saveOrNot = (boolean)mmiFlowObj.getParameter().get(ANC_SAVE_OR_NOT);
        int ancMode = (int)mmiFlowObj.getParameter().get(ANC_FILTER_MODE);
        mSdkAncSettings.setSaveOrNot(saveOrNot);
        mSdkAncSettings.setAncMode(ancMode);

        // Also updates the cached ANC settings, which later build the NV write-back data and the
        // reply message.
        int filter = queryLorvevelFilterAndSetSetting(customFilter, gain);

        // Returns before the save step, so saveOrNot has no effect when turning ANC off.
        if(filter == AB1562_ANC_INDEX.ANC_OFF){
            mLorvevelMmiMgr.turnAncOff();
            mLorvevelMmiMgr.setAncPassThruGain((short)0);
            return;
        }

        // Reads the current ANC NV data before changing anything; notifyReadAncNv stores it in the
        // shared settings.
        if( saveOrNot == true )
        {
            //read the current ANC data
            mLorvevelMmiMgr.getAncData();
        }

        //turn on
        switch (filter){
            // Pass-through filters send a fixed mode argument of 4 instead of the requested mode.
            case AB1562_ANC_INDEX.PASSTHRU_FILTER_1:
            case AB1562_ANC_INDEX.PASSTHRU_FILTER_2:
            case AB1562_ANC_INDEX.PASSTHRU_FILTER_3:
                mLorvevelMmiMgr.turnAncOn((byte)filter, (byte)4);
                break;
            default:
                mLorvevelMmiMgr.turnAncOn((byte)filter, (byte)ancMode);
        }

        //set gain
        short value = (short)(100*gain);
        // The gain is scaled by 100 and truncated: 12.5 becomes 1250 and 12.345 becomes 1234.
        // Values above 327.67 overflow the short, so 400.0 becomes -25536.
        mLorvevelMmiMgr.setAncPassThruGain( value );

        // The write-back follows the gain request, so the NV data holds the gains just cached by
        // queryLorvevelFilterAndSetSetting.
        if( saveOrNot == true )
        {
            //write back
            saveAncSettingToNv();
        }
        gLogger.d(TAG,"doSetAncSettings-end");
    }

    /**
     * Builds the 12-byte block from the cached settings and passes the partner flag so the manager
     * can write both sides.
     */
    void saveAncSettingToNv(){
        gLogger.d(TAG,"saveAncSettingToNv");
        byte [] saveAncData = generateWriteBackAncData();
        mLorvevelMmiMgr.saveAncData(saveAncData, mIsPartnerExisting);
    }

    /**
     * The result arrives in OnAncAdaptiveStatus as command type 0.
     */
    public void doGetSealingStatus(FlowObj flowObj) {
        gLogger.d(TAG,"doGetSealingStatus-begin");
        mLorvevelMmiMgr.doLeakageDetection(true);
        gLogger.d(TAG,"doGetSealingStatus-end");
    }
    //dummy
    @Override
    public void getMultiAIStatus(LorvevelDeviceListener listener) {
    }

    //dummy
    @Override
    public void setMultiAIStatus(int index, LorvevelDeviceListener listener) {
    }

    /**
     * The gesture value goes into the map unchanged; the selector meanings are applied in
     * notifyGetKeyMap.
     */
    @Override
    public void getGestureStatus(int gesture, LorvevelDeviceListener listener) {
        HashMap<String, Object> param = new HashMap<>();
        param.put(KEY_GESTURE, gesture);
        FlowObj flowObj  = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_GESTURE_STATUS , LorvevelMessageID.GESTURE_STATUS , param ,listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    /**
     * The reset value is checked against partner presence only when the flow runs, not here.
     */
    @Override
    public void resetGestureStatus(int gesture, LorvevelDeviceListener listener) {
        HashMap<String, Object> param = new HashMap<>();
        param.put(KEY_RESET_GESTURE, gesture);
        FlowObj flowObj  = new FlowObj( LorvevelSDK.FLOW_ENUM.RESET_GESTURE_STATUS , LorvevelMessageID.GESTURE_STATUS , param ,listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    /**
     * The list is stored by reference and read only when the flow runs, so changes the caller
     * makes before then are what gets sent.
     */
    @Override
    public void setGestureStatus(List<LorvevelGestureSettings> gestureSettingsList, LorvevelDeviceListener listener) {
        HashMap<String, Object> param = new HashMap<>();
        param.put(KEY_GESTURE_LIST, gestureSettingsList);
        FlowObj flowObj  = new FlowObj( LorvevelSDK.FLOW_ENUM.SET_GESTURE_STATUS , LorvevelMessageID.GESTURE_STATUS , param, listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    @Override
    public void getSealingStatus(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_SEALING_STATUS , LorvevelMessageID.SEALING_STATUS ,listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    @Override
    public void getBatteryInfo(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_BATTERY_INFO , LorvevelMessageID.BATTERY_STATUS, listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    @Override
    public void getSmartSwitchStatus(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_SMART_SWITCH_STATUS , LorvevelMessageID.SMART_SWITCH_STATUS, listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    /**
     * Only 1 and 2 are acted on when the flow runs; other values cancel it.
     */
    @Override
    public void setSmartSwitchStatus(int musicSettings, LorvevelDeviceListener listener) {
        HashMap<String, Object> param = new HashMap<>();
        param.put(SMART_SWITCH_STATUS, musicSettings);
        FlowObj flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.SET_SMART_SWITCH_STATUS , LorvevelMessageID.SMART_SWITCH_STATUS, param, listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    @Override
    public void getTouchStatus(LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not support");
    }

    @Override
    public void setTouchStatus(int touchOnOff, LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not support");
    }

    @Override
    public void getShareModeState(LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_SHARE_MODE_STATE , LorvevelMessageID.SHARE_MODE_STATE, listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    /**
     * Queues a state read with no listener before the set, so the cached mShareModeState is
     * refreshed before doSetShareMode compares against it.
     */
    @Override
    public void setShareMode(byte shareModeOnOff, LorvevelDeviceListener listener) {
        FlowObj flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_SHARE_MODE_STATE , LorvevelMessageID.SHARE_MODE_STATE, null );
        LorvevelSDK.getInst().addFlow( flowObj );

        HashMap<String, Object> param = new HashMap<>();
        param.put(SHARE_MODE_ONOFF, shareModeOnOff);
        // The caller's listener is attached only to the set flow, so the preceding read reports to
        // no one but the global read hook.
        flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.SET_SHARE_MODE , LorvevelMessageID.SHARE_MODE_STATE, param, listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    public void doGetShareModeState(FlowObj flowObj) {
        gLogger.d(TAG,"doGetShareModeState-begin");
        mLorvevelMmiMgr.getShareModeState();
        gLogger.d(TAG,"doGetShareModeState-end");
    }

    /**
     * Cancels when the requested state equals the cached one, replying with that state; otherwise
     * it sends setShareMode with a follower flag chosen below.
     */
    public void doSetShareMode(FlowObj flowObj) {
        gLogger.d(TAG,"doSetShareMode-begin");
        byte shareModeOnOff = (byte)flowObj.getParameter().get(SHARE_MODE_ONOFF);

        // Compares against the state cached by notifyShareModeState, which setShareMode's queued
        // read refreshes first.
        if( shareModeOnOff == mShareModeState )
        {
            //already in the requested state
            LorvevelShareModeInfo info = new LorvevelShareModeInfo(mShareModeState);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId( LorvevelMessageID.SHARE_MODE_STATE );
            msg.setMsgContent( info );
            updateResult( LorvevelStatusCode.STATUS_CANCEL ,  msg );
            return;
        }

        // 2: on as follower, 0: off
        boolean isFollower = false;
        // Follower is true when turning on to 2, or when turning off from 2; turning off from any
        // other state, or asking for any other value, sends false.
        if( shareModeOnOff == 2 )
        {
            isFollower = true;
        }
        else if(  shareModeOnOff == 0 )
        {
            //on -> off
            if( mShareModeState == 2 )
            {
                isFollower = true;
            }
        }

        // The reply comes through notifySetShareModeStatus, which fails the flow on a nonzero
        // status.
        mLorvevelMmiMgr.setShareMode(isFollower);
        gLogger.d(TAG,"doSetShareMode-end");
    }

    /**
     * The command bytes and response-type byte are stored for doSendCustomCommand; the device
     * reply arrives in notifyCustomResp.
     */
    @Override
    public void sendCustomCommand(LorvevelCmdSettings cmdSettings, LorvevelDeviceListener listener) {
        HashMap<String, Object> param = new HashMap<>();
        param.put(SEND_CUSTOM_CMD, cmdSettings.getCommand());
        param.put(RESP_CUSTOM_TYPE, cmdSettings.getRespType());
        FlowObj flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.SEND_CUSTOM_CMD , LorvevelMessageID.SEND_CUSTOM_CMD, param, listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    @Override
    public void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }

    @Override
    public void stopAncUserTrigger(LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }

    @Override
    public void restoreAncUserTriggerCoef(LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }

    @Override
    public void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }

    @Override
    public void getEarCanalCompensationStatus(LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }

    @Override
    public void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo settings, LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }

    /**
     * Requests the agent first and then, when a partner exists, the partner; OnBattery completes
     * the flow on the partner's report in the two-sided case.
     */
    public void doGetBatteryInfo(FlowObj mmiFlowObj) {
        gLogger.d(TAG,"doGetBatteryInfo-begin");
        mLorvevelMmiMgr.getBattery(AgentPartnerEnum.AGENT.getId());

        // Uses the partner flag as it stands when the flow runs; OnBattery uses the same flag to
        // choose which reply completes it.
        if(mIsPartnerExisting == true) {
            mLorvevelMmiMgr.getBattery(AgentPartnerEnum.PARTNER.getId());
        }
        gLogger.d(TAG,"doGetBatteryInfo-end");

    }

    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {
        gLogger.d(TAG,"getAutoPlayPauseStatus");
        FlowObj flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.GET_AUTO_PLAY_PAUSE_STATUS , LorvevelMessageID.AUTO_PAUSE, listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    @Override
    public void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {
        gLogger.d(TAG,"setAutoPlayPauseStatus: enableOrNot=" + enableOrNot);
        HashMap<String, Object> param = new HashMap<>();
        param.put(KEY_AUTO_PAUSE_ONOFF, enableOrNot);
        FlowObj flowObj = new FlowObj( LorvevelSDK.FLOW_ENUM.SET_AUTO_PLAY_PAUSE_STATUS , LorvevelMessageID.AUTO_PAUSE, param, listener );
        LorvevelSDK.getInst().addFlow( flowObj );
    }

    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener listener) {

        gLogger.e(TAG,"Not support");

    }

    @Override
    public void setAutoPowerOffStatus(int autoPowerOff, LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not support");
    }

    public void doGetAutoPlayPauseStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG,"doGetAutoPlayPauseStatus-begin");
        mLorvevelMmiMgr.getAutoPlayPauseStatus();
        gLogger.d(TAG,"doGetAutoPlayPauseStatus-end");
    }

    public void doSetAutoPlayPauseStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG,"doSetAutoPlayPauseStatus-begin");
        boolean onOff = (boolean)mmiFlowObj.getParameter().get(KEY_AUTO_PAUSE_ONOFF);
        mLorvevelMmiMgr.setAutoPlayPauseStatus( onOff==true?true:false );
        gLogger.d(TAG,"doSetAutoPlayPauseStatus-end");
    }

    /**
     * The result arrives through the game-mode callbacks as 1 for off or 2 for on.
     */
    public void doGetSmartSwitchStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG,"doGetSmartSwitchStatus-begin");
        mLorvevelMmiMgr.getGameModeState();
        gLogger.d(TAG,"doGetSmartSwitchStatus-end");
    }

    /**
     * Only 1 and 2 send a command; any other value cancels the flow at once.
     */
    public void doSetSmartSwitchStatus(FlowObj mmiFlowObj) {
        gLogger.d(TAG,"doSetSmartSwitchStatus-begin");
        int musicStatus = (int)mmiFlowObj.getParameter().get(SMART_SWITCH_STATUS);
        // Values other than 1 or 2 send no command and cancel the flow.
        if( musicStatus == 1 )
        {
            mLorvevelMmiMgr.setGameModeState( false );
        }
        else
        if( musicStatus == 2 )
        {
            mLorvevelMmiMgr.setGameModeState( true );
        }
        else
        {
            updateCancelResult(mmiFlowObj, "Unsupported smart switch status: " + musicStatus);
        }
        gLogger.d(TAG,"doSetSmartSwitchStatus-end");
    }

    public void doGetTouchStatus(FlowObj mmiFlowObj) {
    }

    public void doSetTouchStatus(FlowObj mmiFlowObj) {
    }

    /**
     * The cast of the response type needs a Byte in the map, which sendCustomCommand supplies from
     * the settings.
     */
    public void doSendCustomCommand(FlowObj mmiFlowObj) {

        byte [] data = (byte [])mmiFlowObj.getParameter().get(SEND_CUSTOM_CMD);
        byte respType = (byte)mmiFlowObj.getParameter().get(RESP_CUSTOM_TYPE);
        // Completion comes from notifyCustomResp, which passes the raw response bytes through.
        mLorvevelMmiMgr.sendCustomCommand( data, respType );
    }


    @Override
    public void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }

    @Override
    public void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }

    @Override
    public void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }

    @Override
    public void getUserUnawareStatus(LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }

    @Override
    public void setUserUnawareStatus(int status, LorvevelDeviceListener listener) {
        gLogger.e(TAG,"Not Support");
    }



    @Override
    public LorvevelMmiMgr getLorvevelMmiMgr() {
        return mLorvevelMmiMgr;
    }

    /**
     * Maps the cached device index to a UI_ANC_FILTER ordinal; for example, 10 maps to
     * PassThrough2.
     */
    private int queryCustomFilter(){
        int customFilter = 0;
        switch(mSdkAncSettings.getAncPassthruFilter()){
            case AB1562_ANC_INDEX.ANC_OFF:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF.ordinal();
                break;
            case AB1562_ANC_INDEX.ANC_FILTER_1:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal();
                break;
            case AB1562_ANC_INDEX.ANC_FILTER_2:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal();
                break;
            case AB1562_ANC_INDEX.ANC_FILTER_3:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal();
                break;
            case AB1562_ANC_INDEX.ANC_FILTER_4:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal();
                break;
            case AB1562_ANC_INDEX.PASSTHRU_FILTER_1:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal();
                break;
            case AB1562_ANC_INDEX.PASSTHRU_FILTER_2:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal();
                break;
            case AB1562_ANC_INDEX.PASSTHRU_FILTER_3:
                customFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal();
                break;
            // An index with no case, such as 5 to 8 or above 11, leaves the result at 0.
            default:
                break;
        }
        return customFilter;
    }

    /**
     * Maps a UI ordinal to a device index and updates only the gain of the chosen family, keeping
     * the other one from the cache. PassThrough2 with gain 3.0 sets the pass-through gain to 3.0
     * and returns 10, while OFF keeps both cached gains.
     */
    private int queryLorvevelFilterAndSetSetting(int customFilter, double gain){
        int lorvevelFilterIndex = 0;
        double ancGain = mSdkAncSettings.getAncGain();
        double passthruGain = mSdkAncSettings.getPassthruGain();

        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here, before
        // any setting changes.
        switch(LorvevelAncSettings.UI_ANC_FILTER.values()[customFilter]){
            case ANC1:
                ancGain = gain;
                lorvevelFilterIndex = AB1562_ANC_INDEX.ANC_FILTER_1;
                break;
            case ANC2:
                ancGain = gain;
                lorvevelFilterIndex = AB1562_ANC_INDEX.ANC_FILTER_2;
                break;
            case ANC3:
                ancGain = gain;
                lorvevelFilterIndex = AB1562_ANC_INDEX.ANC_FILTER_3;
                break;
            case ANC4:
                ancGain = gain;
                lorvevelFilterIndex = AB1562_ANC_INDEX.ANC_FILTER_4;
                break;
            case PassThrough1:
                passthruGain = gain;
                lorvevelFilterIndex = AB1562_ANC_INDEX.PASSTHRU_FILTER_1;
                break;
            case PassThrough2:
                passthruGain = gain;
                lorvevelFilterIndex = AB1562_ANC_INDEX.PASSTHRU_FILTER_2;
                break;
            case PassThrough3:
                passthruGain = gain;
                lorvevelFilterIndex = AB1562_ANC_INDEX.PASSTHRU_FILTER_3;
                break;
            case OFF:
                lorvevelFilterIndex = AB1562_ANC_INDEX.ANC_OFF;
                break;
        }

        // Both gains are written back, so the one not chosen keeps its earlier cached value.
        mSdkAncSettings.setAncGain(ancGain);
        mSdkAncSettings.setPassthruGain(passthruGain);
        mSdkAncSettings.setAncPassthruFilter(lorvevelFilterIndex);
        mSdkAncSettings.setGain(gain);
        mSdkAncSettings.setFilter(customFilter);
        return lorvevelFilterIndex;
    }

    /**
     * Layout of the 12 bytes: [0] is 1 unless the filter index is 0, [1] is the index, [2..3] stay
     * 0, [4..5] and [6..7] hold the ANC and pass-through gains times 100 as shorts, and [8..11]
     * hold the mode int.
     */
    private byte[] generateWriteBackAncData(){
        byte [] saveAncData = new byte[12];
        int lorvevelFilterIndex = mSdkAncSettings.getAncPassthruFilter();
        double ancGain = mSdkAncSettings.getAncGain();
        double passthruGain = mSdkAncSettings.getPassthruGain();
        int ancMode = mSdkAncSettings.getAncMode();
        // Filter index 9 with ANC gain 12.5 and pass-through gain 3.0 gives [0]=1, [1]=9, 1250 in
        // bytes 4 and 5, and 300 in bytes 6 and 7.
        if( lorvevelFilterIndex != 0)
        {
            saveAncData[0] = 1;
        }
        else
        {
            saveAncData[0] = 0;
        }
        saveAncData[1] = (byte)lorvevelFilterIndex;

        // The byte order inside each field is whatever Converter.shortToBytes produces; the same
        // scaling by 100 and truncation apply as when the gain is sent.
        byte[] tmp = Converter.shortToBytes((short)(100*ancGain));
        saveAncData[4] = tmp[0];
        saveAncData[5] = tmp[1];
        tmp = Converter.shortToBytes((short)(100*passthruGain));
        saveAncData[6] = tmp[0];
        saveAncData[7] = tmp[1];
        // All four bytes of the int are copied in Converter.intToByteArray's order.
        tmp = Converter.intToByteArray(ancMode);
        saveAncData[8] = tmp[0];
        saveAncData[9] = tmp[1];
        saveAncData[10] = tmp[2];
        saveAncData[11] = tmp[3];
        return saveAncData;
    }

    /**
     * Dispatches the running flow to its do* method; each method only starts the work, and
     * completion comes later through updateResult or one of its wrappers.
     */
    @Override
    protected boolean execFlow(FlowObj flowObj) {
        gLogger.d(TAG,"execFlow");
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
            case GET_SHARE_MODE_STATE:
                doGetShareModeState(flowObj);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCommand(flowObj);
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
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(flowObj);
                break;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(flowObj);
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
            // Any flow enum without a case returns false and runs nothing here.
            default:
                ret = false;
        }

        return ret;
    }


    /**
     * Copies into a new list of settings objects, keeping order; the source list is not changed.
     */
    private List<LorvevelGestureSettings> ConvertToGestureSettings(List<LorvevelGestureInfo> list) {
        List<LorvevelGestureSettings> rtn = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            LorvevelGestureSettings tmp = new LorvevelGestureSettings(list.get(i).getGestureId(), list.get(i).getActionId());
            rtn.add(tmp);
        }
        return rtn;
    }

    /**
     * The reverse conversion, also keeping order; doSetGestureStatus then appends to the returned
     * list, so a new list is needed.
     */
    private List<LorvevelGestureInfo> ConvertToGestureInfo(List<LorvevelGestureSettings> list){
        List<LorvevelGestureInfo> rtn = new ArrayList<>();
        for(int i=0; i<list.size(); i++){
            LorvevelGestureInfo tmp = new LorvevelGestureInfo(list.get(i).getGestureId(), list.get(i).getActionId());
            rtn.add(tmp);
        }
        return rtn;
    }

    /**
     * Device-side filter indexes passed to turnAncOn and written into byte 1 of the NV data; they
     * are not the UI_ANC_FILTER ordinals, and there are no indexes between 4 and 9.
     */
    private class AB1562_ANC_INDEX{
        public static final int ANC_OFF = 0;
        public static final int ANC_FILTER_1 = 1;
        public static final int ANC_FILTER_2 = 2;
        public static final int ANC_FILTER_3 = 3;
        public static final int ANC_FILTER_4 = 4;
        public static final int PASSTHRU_FILTER_1 = 9;
        public static final int PASSTHRU_FILTER_2 = 10;
        public static final int PASSTHRU_FILTER_3 = 11;
    }

}
