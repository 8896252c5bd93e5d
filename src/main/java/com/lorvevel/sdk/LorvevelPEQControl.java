/*
 * Reads, applies, resets and reorders parametric EQ groups on one connected device through a
 * LorvevelPeqMgr built for that device's address and link type. Each public request stores its
 * arguments in a HashMap inside a FlowObj and hands it to LorvevelSDK, which later calls execFlow;
 * the matching do* method then starts an asynchronous manager operation. Results come back through
 * mLorvevelPeqListener, whose callbacks either start the next manager step or end the flow with
 * updateResult. The fields below carry a flow's state from the do* method that starts it to the
 * callbacks that finish it, so they hold valid data only for the flow currently running.
 */
package com.lorvevel.sdk;

import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.LorvevelPeqListener;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.constant.Rate;
import com.lorvevel.libpeq.model.AudioPathRecord;
import com.lorvevel.libpeq.model.PeqBandInfo;
import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;
import com.lorvevel.sdk.api.message.LorvevelEQSettings;
import com.lorvevel.sdk.api.message.LorvevelEQStatusMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Controls the device's parametric EQ. Each public request is queued as a FlowObj and started by
 * execFlow. The device answers through mLorvevelPeqListener, which ends every flow with
 * updateResult; that reports the result and starts the next queued flow.
 */
public class LorvevelPEQControl extends SDKBaseControl implements PEQControl {

    /**
     * Also serves as the key under which the listener is registered with the manager in the
     * constructor.
     */
    String TAG = "LorvevelPEQControl";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    LorvevelDevice mLorvevelDevice;
    LorvevelConnector mLorvevelConnector;
    String mTargetAddr;
    AbstractHost mAbstractHost;
    LorvevelPeqMgr mLorvevelPeqMgr;
    /**
     * 1-based index of the group active on the device, refreshed from getPEQIdx after
     * GetEqSetting, SetPEQGroupIdx and UpdateAndSave complete; -1 until the first refresh.
     * Settings whose index or category matches it get status 1.
     */
    volatile int mRunningEqIndex = -1;
    /**
     * Number of group records the manager reports after GetEqSetting; getAllEqPayload stops
     * collecting once the cache reaches this size.
     */
    volatile int mTotalEqCount = -1;

    /**
     * Keys into the FlowObj parameter map. For a replace flow KEY_CATEGORY_ID holds the source
     * category, and for a reset flow it holds the preset passed on to resetPeqSubsetContent.
     */
    private final String KEY_CATEGORY_ID        = "CategoryId";
    private final String KEY_PAYLOAD            = "Payload";
    private final String KEY_SAVE_OR_NOT        = "SaveOrNot";
    private final String KEY_CATEGORY_ID_TO     = "CategoryIdTo";

    /**
     * saveOrNot of the running set flow. It decides whether a new custom setting joins
     * mEqSettingList and is passed to UpdateAndSavePeqData.
     */
    private boolean mTmpSaveOrNot = false;

    /**
     * Cache built by a GET_ALL_EQ_SETTINGS flow, in record order, so position i describes record
     * index i + 1. Set and replace flows look settings up here, so they depend on a prior full
     * read.
     */
    private LinkedList<LorvevelEQSettings> mEqSettingList = new LinkedList<>();
    /**
     * Setting the running flow builds or applies. OnLoadPeqUiData creates it, OnLoadPeqUiExtData
     * completes it, and the SetPEQGroupIdx, UpdateAndSave and LoadUiData completions report it.
     */
    private LorvevelEQSettings mTmpEqSettings;
    /**
     * Source and target categories of the running replace flow, read again when UpdateUiExtData
     * completes to mirror the swap in the cache.
     */
    private int mCategoryIdFrom;
    private int mCategoryIdTo;
    /**
     * Category from a reset request, kept until the backup subset content has been read.
     */
    private int mPresetIndex;
    /**
     * Storage offset of the replace source record, used for both the ext-data read and the
     * write-back.
     */
    private int mReplaceEqNvOffset = -1;
    /**
     * Group index of the replace target, written into the ext data as its payload ID.
     */
    private int mEqIndexReplaceTo = -1;
    private boolean isUpdateSubsetOk = false;
    /********************************************************************************/
    /*                            Peq Listener                                    */
    /********************************************************************************/
    private LorvevelPeqListener mLorvevelPeqListener = new LorvevelPeqListener() {

        @Override
        public void OnLoadPeqUiData(PeqUiDataStru peqUiDataStru) {
            gLogger.d(TAG, "OnLoadPeqUiData");
            if (LorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "LorvevelSDK.mRunningFlow == null");
                return;
            }

            // A null UI structure ends the flow as a failure, and the queue moves on through
            // updateResult.
            if (peqUiDataStru == null) {
                updateResult(LorvevelStatusCode.STATUS_FAIL, null);
            } else {
                // During a full read, records are loaded in order, so the next index is the cache
                // size plus one. With two cached entries, this data belongs to index 3, and its
                // category comes from record 2. The same object becomes mTmpEqSettings, so the ext
                // data that follows fills in the cached entry.
                if (LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ALL_EQ_SETTINGS) {
                    int eqIndex = mEqSettingList.size() + 1;
                    mTmpEqSettings = generateCustomEqSetting(eqIndex, peqUiDataStru);
                    mEqSettingList.add(mTmpEqSettings);
                } else {
                    // For any other flow the loaded data is the running group, so it is always
                    // marked active.
                    mTmpEqSettings = generateCustomEqSetting(mRunningEqIndex, peqUiDataStru);
                    mTmpEqSettings.setStatus(1);
                }
            }
        }

        @Override
        public void OnActionCompleted(LorvevelPeqMgr.Action action) {
            gLogger.d(TAG, "OnActionCompleted");
            if (action == null) {
                gLogger.d(TAG, "action == null");
                return;
            }
            gLogger.d(TAG, "OnActionCompleted: " + action);

            if (LorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "LorvevelSDK.mRunningFlow == null");
                return;
            }

            // Each case is one completed manager step. It either finishes the flow or starts the
            // next step of the same flow.
            switch (action) {
                case GetEqSetting:
                    // Refreshes the record count and running index before the read flow uses them.
                    mLorvevelPeqMgr.getPeqDefaultGroupNum();
                    mTotalEqCount = mLorvevelPeqMgr.gMgrPeqData.getEqRecordSize();
                    mRunningEqIndex = mLorvevelPeqMgr.getPEQIdx();
                    switch (LorvevelSDK.mRunningFlow.getFlowEnum()) {
                        case GET_ALL_EQ_SETTINGS:
                            getAllEqPayload();
                            break;
                        case GET_RUNNING_EQ_SETTINGS:
                            // Records are 0-based while group indices are 1-based; running index 3
                            // reads record 2.
                            AudioPathRecord record = mLorvevelPeqMgr.gMgrPeqData.getEqRecord(mRunningEqIndex - 1);
                            // With no record for the running index, the result is a preset entry
                            // whose category is the running index itself.
                            if (record == null) {
                                LorvevelEQSettings eqSettings = generatePresetEqSetting(mRunningEqIndex);
                                LinkedList<LorvevelEQSettings> eqList = new LinkedList<>();
                                eqList.add(eqSettings);
                                LorvevelEQStatusMsg msg = new LorvevelEQStatusMsg(eqList);
                                msg.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                            } else {
                                // Categories above 100 are the custom slots (101 to 104 in
                                // doSetEQSettings). Their bands must be loaded from the record's
                                // offset, and the flow finishes later in the LoadUiData case. A
                                // preset needs only its category, so it is reported at once.
                                if (record.catID > 100) {
                                    getCustomEqPayload(record.offset);
                                } else {
                                    LorvevelEQSettings eqSettings = generatePresetEqSetting(record.catID);
                                    LinkedList<LorvevelEQSettings> eqList = new LinkedList<>();
                                    eqList.add(eqSettings);
                                    LorvevelEQStatusMsg msg = new LorvevelEQStatusMsg(eqList);
                                    msg.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                                }
                            }
                            break;
                    }
                    break;
                // Ends set flows that only switched the group (off, preset, or stored custom
                // without a payload), reporting the setting that doSetEQSettings prepared.
                case SetPEQGroupIdx: {
                    mLorvevelPeqMgr.getPeqDefaultGroupNum();
                    mTotalEqCount = mLorvevelPeqMgr.gMgrPeqData.getEqRecordSize();
                    mRunningEqIndex = mLorvevelPeqMgr.getPEQIdx();
                    LinkedList<LorvevelEQSettings> eqList = new LinkedList<>();
                    eqList.add(mTmpEqSettings);
                    LorvevelEQStatusMsg eqStatusMsg = new LorvevelEQStatusMsg(eqList);
                    eqStatusMsg.setMessageId(LorvevelMessageID.PEQ_INFO);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, eqStatusMsg);
                    break;
                }
                // Ends a set flow that wrote a custom payload through UpdateAndSavePeqData.
                case UpdateAndSave:
                    mLorvevelPeqMgr.getPeqDefaultGroupNum();
                    mTotalEqCount = mLorvevelPeqMgr.gMgrPeqData.getEqRecordSize();
                    mRunningEqIndex = mLorvevelPeqMgr.getPEQIdx();
                    LinkedList<LorvevelEQSettings> list = new LinkedList<>();
                    list.add(mTmpEqSettings);
                    LorvevelEQStatusMsg msg = new LorvevelEQStatusMsg(list);
                    msg.setMessageId(LorvevelMessageID.PEQ_INFO);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    break;
                // Second step of a replace: after the manager's replaceEqSetting finishes, read
                // the source record's ext data.
                case ReplacePEQSetting:
                    /* Read UiExtData */
                    mLorvevelPeqMgr.readUiExtData(mReplaceEqNvOffset, getTargetDeviceEnum());
                    break;
                // Third step: write the ext data back with the target index as its payload ID,
                // which leads to the UpdateUiExtData case.
                case ReadUiExtData:
                    /* Update UiExtData */
                    PeqUiExtDataStru writebackStru = mLorvevelPeqMgr.gMgrPeqData.getBackupPeqUiExtStru();
                    writebackStru.setPayloadID(mEqIndexReplaceTo);

                    mLorvevelPeqMgr.updateUiExtData(mReplaceEqNvOffset, writebackStru, getTargetDeviceEnum());
                    break;
                // Last step: mirror the swap in the cache. If either category is not cached,
                // because no full read was done, the flow still ends as a success and the cache is
                // left unchanged.
                case UpdateUiExtData:
                    /* Replace LorvevelEQSettings and update EqSettingList */
                    int indexFrom = getLorvevelEQSettingIndex(mCategoryIdFrom);
                    int indexTo   = getLorvevelEQSettingIndex(mCategoryIdTo);
                    if (indexFrom < 0 || indexTo < 0) {
                        LorvevelBaseMsg replacedMsg = new LorvevelBaseMsg();
                        replacedMsg.setMessageId(LorvevelMessageID.REPLACE_EQ_STATUS);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, replacedMsg);
                        break;
                    }
                    LorvevelEQSettings settingFrom = mEqSettingList.get(indexFrom);
                    LorvevelEQSettings settingTo   = mEqSettingList.get(indexTo);

                    // The moved setting takes over the active flag when it replaces the active
                    // group.
                    if (settingTo.getStatus() == 1) {
                        settingFrom.setStatus(1);
                    }
                    // Cache positions are 0-based, so the payload index is one more than the
                    // target position.
                    settingFrom.getEqPayload().setIndex(indexTo + 1);

                    // The source overwrites the target slot and its old slot is removed, so the
                    // cache shrinks by one. With the source at 3 and the target at 1, position 1
                    // now holds the source with index 2, and the list loses its old fourth entry.
                    mEqSettingList.set(indexTo, settingFrom);
                    mEqSettingList.remove(indexFrom);

                    LinkedList<LorvevelEQSettings> gList = new LinkedList<>();
                    gList.addAll(mEqSettingList);
                    LorvevelBaseMsg baseMsg = new LorvevelBaseMsg();
                    baseMsg.setMessageId(LorvevelMessageID.REPLACE_EQ_STATUS);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
                    break;
                // Fires after loadPeqUiDataWithExtData has delivered both UI and ext data. A full
                // read goes on to the next record; a running-setting read reports the completed
                // mTmpEqSettings.
                case LoadUiData:
                    switch (LorvevelSDK.mRunningFlow.getFlowEnum()) {
                        case GET_ALL_EQ_SETTINGS:
                            getAllEqPayload();
                            break;
                        case GET_RUNNING_EQ_SETTINGS:
                            LinkedList<LorvevelEQSettings> eqList = new LinkedList<>();
                            eqList.add(mTmpEqSettings);
                            LorvevelEQStatusMsg m = new LorvevelEQStatusMsg(eqList);
                            if (LorvevelSDK.mRunningFlow.getFlowEnum() == LorvevelSDK.FLOW_ENUM.SET_EQ_SETTINGS) {
                                m.setMessageId(LorvevelMessageID.PEQ_INFO);
                            } else {
                                m.setMessageId(LorvevelMessageID.RUNNING_PEQ_STATUS);
                            }

                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, m);
                            break;
                    }
                    break;
                // Ends a reset flow with success and a null message.
                case ResetPEQSetting: // After LoadBackupPeqSubContent
                    LorvevelBaseMsg be = new LorvevelBaseMsg();
                    be.setMessageId(LorvevelMessageID.REPLACE_EQ_STATUS);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, null);
                    break;
            }
        }

        @Override
        public void OnActionError(LorvevelPeqMgr.Action action) {
            gLogger.d(TAG, "OnActionError: " + action);
            LorvevelBaseMsg msg = null;
            if (LorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "LorvevelSDK.mRunningFlow == null");
            } else {
                gLogger.d(TAG, "RunningFlow: " + LorvevelSDK.mRunningFlow.getFlowEnum());
                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelSDK.mRunningFlow.getMsgID());
            }
            updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
        }

        @Override
        public void OnResponseTimeout(String stageName) {
            gLogger.d(TAG, "onResponseTimeout: " + stageName);

            if (LorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "LorvevelSDK.mRunningFlow == null");
            } else {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelSDK.mRunningFlow.getMsgID());
                gLogger.d(TAG, "RunningFlow: " + LorvevelSDK.mRunningFlow.getFlowEnum());
                updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
            }
        }

        @Override
        public void OnLoadPeqUiExtData(PeqUiExtDataStru peqUiExtDataStru) {
            gLogger.d(TAG, "OnLoadPeqUiExtData");
            if (LorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "LorvevelSDK.mRunningFlow == null");
            } else {
                if (peqUiExtDataStru == null) {
                    updateResult(LorvevelStatusCode.STATUS_FAIL, null);
                } else {
                    mTmpEqSettings.setCategoryId(peqUiExtDataStru.getCategoryID());
                    mTmpEqSettings.getEqPayload().setIndex(peqUiExtDataStru.getPayloadID());
                    mTmpEqSettings.getEqPayload().setSampleRate(peqUiExtDataStru.getSampleRate());

                    int[] allSR = getAllSampleRates(mTmpEqSettings.getEqPayload().getSampleRate());
                    mTmpEqSettings.getEqPayload().setAllSampleRates(allSR);
                    // For example, a mask giving 44.1 kHz, 48 kHz and 96 kHz selects 96 kHz, and a
                    // mask giving only two rates selects 44.1 kHz.
                    if (peqUiExtDataStru.getSampleRate() < Rate.R8.getSampleRateValue()) {
                        // the value is a bitmask of rates: use the rate other than 44.1kHz/48kHz
                        // when there are three of them, otherwise 44.1kHz
                        int sampleRate = Rate.R441.getSampleRateValue();
                        if (allSR.length == 3) {
                            for (int sr : allSR) {
                                if ((sr != Rate.R441.getSampleRateValue()) &&
                                    (sr != Rate.R48.getSampleRateValue())) {
                                    sampleRate = sr;
                                    break;
                                }
                            }
                        }
                        mTmpEqSettings.getEqPayload().setSampleRate(sampleRate);
                    }

                    mTmpEqSettings.getEqPayload().setBandCount(peqUiExtDataStru.getBandCount());
                    // One master gain on the device is reported as both left and right gain, and
                    // calibration is always reported as 0.
                    mTmpEqSettings.getEqPayload().setLeftGain((float) peqUiExtDataStru.getMasterGain());
                    mTmpEqSettings.getEqPayload().setRightGain((float) peqUiExtDataStru.getMasterGain());
                    mTmpEqSettings.getEqPayload().setCalibration(0.0f);
                    gLogger.d(TAG, "CategoryId= " + mTmpEqSettings.getCategoryId());
                    gLogger.d(TAG, "BandCount= " + mTmpEqSettings.getEqPayload().getBandCount());
                    gLogger.d(TAG, "LeftGain= " + mTmpEqSettings.getEqPayload().getLeftGain());
                }
            }
        }

        @Override
        public void OnLoadBackupPeqSubContent() {
            gLogger.d(TAG, "OnLoadBackupPeqSubContent");
            if (LorvevelSDK.mRunningFlow == null) {
                gLogger.d(TAG, "LorvevelSDK.mRunningFlow == null");
            } else {
                mLorvevelPeqMgr.resetPeqSubsetContent(mPresetIndex,
                        getTargetDeviceEnum());
            }
        }
    };

    /********************************************************************************/
    /*                            Constructor                                       */
    /********************************************************************************/
    public LorvevelPEQControl(LorvevelConnector connector) {
        mLorvevelConnector = connector;
        mLorvevelDevice = mLorvevelConnector.getDevice();
        mTargetAddr = mLorvevelDevice.getTargetAddr();
        // The host for this device's address is shared with the linker that owns the connection.
        mAbstractHost = mLorvevelConnector.getLorvevelLinker().getHost(mTargetAddr);
        LinkParam linkParam;
        // BLE devices get GATT link parameters; every other protocol uses SPP.
        if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
            linkParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
        } else {
            linkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr());
        }
        mLorvevelPeqMgr = new LorvevelPeqMgr(mTargetAddr, mAbstractHost, linkParam);
        mLorvevelPeqMgr.addListener(TAG, mLorvevelPeqListener);
        // Sets the manager's stop-on-fail option to true.
        mLorvevelPeqMgr.setMgrStopWhenFail(true);
    }

    /********************************************************************************/
    /*                            Public Method                                     */
    /********************************************************************************/
    public LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }

    /**
     * Delivers a result on a new thread so that updateResult can return and start the next flow
     * without waiting for app code. The finished FlowObj is passed in because
     * LorvevelSDK.mRunningFlow moves on to the next flow right after this returns. Read flows go
     * to onGlobalRead and then the flow's onRead. Set, replace and reset go to onGlobalChanged and
     * then onChanged. An exception thrown by a listener is only logged.
     */
    private void doCallbackByThread(FlowObj resultFlowObj, LorvevelStatusCode code, LorvevelBaseMsg msg) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    switch (resultFlowObj.getFlowEnum()) {
                        /////////////////// onRead ///////////////////////////
                        case GET_ALL_EQ_SETTINGS:
                        case GET_RUNNING_EQ_SETTINGS:
                            onGlobalRead(code, msg);
                            gLogger.d(TAG, "updateOnRead: " + resultFlowObj.getFlowEnum());
                            resultFlowObj.getListener().onRead(code, msg);
                            break;
                        /////////////////// onChanged ///////////////////////////
                        case SET_EQ_SETTINGS:
                        case REPLACE_EQ_SETTINGS:
                        case RESET_EQ_SETTINGS:
                            onGlobalChanged(code, msg);
                            gLogger.d(TAG, "updateOnChanged: " + resultFlowObj.getFlowEnum());
                            resultFlowObj.getListener().onChanged(code, msg);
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
     * Ends the running flow. The callback is started only if the shared fair lock is obtained and
     * a flow is running. The lock is released before moving on.
     */
    private void updateResult(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        gLogger.d(TAG, "updateResult");
        boolean locked = false;
        try {
            // Try to get the lock, waiting up to 3 seconds.
            locked = LorvevelSDK.gFairLocker.tryLock() || LorvevelSDK.gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS);
            if (locked && LorvevelSDK.mRunningFlow != null) {
                // got a lock, we can update
                doCallbackByThread(LorvevelSDK.mRunningFlow, code, msg);
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (locked) {
                LorvevelSDK.gFairLocker.unlock();
            }
        }
        // Runs even when the lock was not obtained or an exception occurred, so a stuck callback
        // can never stall the queue.
        LorvevelSDK.getInst().runNextFlow();
    }

    @Override
    boolean execFlow(FlowObj flowObj) {
        gLogger.d(TAG, "execFlow");
        boolean ret = true;
        switch (flowObj.getFlowEnum()) {
            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS:
                doGetEQSettings(flowObj);
                break;
            case SET_EQ_SETTINGS:
                doSetEQSettings(flowObj);
                break;
            case REPLACE_EQ_SETTINGS:
                doReplaceEQSettings(flowObj);
                break;
            case RESET_EQ_SETTINGS:
                doResetEQSettings(flowObj);
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /********************************************************************************/
    /*                            PEQControl Method                                 */
    /********************************************************************************/
    @Override
    public void getAllEQSettings(LorvevelDeviceListener listener) {
        // The message ID given here is the one OnActionError and OnResponseTimeout put into
        // failure messages for this flow.
        FlowObj eqFlowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_ALL_EQ_SETTINGS, LorvevelMessageID.PEQ_INFO, listener);
        LorvevelSDK.getInst().addFlow(eqFlowObj);
    }

    @Override
    public void getRunningEQSetting(LorvevelDeviceListener listener) {
        FlowObj eqFlowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.GET_RUNNING_EQ_SETTINGS, LorvevelMessageID.RUNNING_PEQ_STATUS, listener);
        LorvevelSDK.getInst().addFlow(eqFlowObj);
    }

    @Override
    public void setEQSetting(int categoryId, LorvevelEQPayload eqPayload, boolean saveOrNot, LorvevelDeviceListener listener) {
        HashMap<String, Object> param = new HashMap<>();
        param.put(KEY_CATEGORY_ID, categoryId);
        param.put(KEY_PAYLOAD, eqPayload);
        param.put(KEY_SAVE_OR_NOT, saveOrNot);
        FlowObj eqFlowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.SET_EQ_SETTINGS, LorvevelMessageID.PEQ_INFO, param, listener);
        LorvevelSDK.getInst().addFlow(eqFlowObj);
    }

    @Override
    public void resetEQSetting(int categoryId, LorvevelDeviceListener listener) {
        HashMap<String, Object> param = new HashMap<>();
        param.put(KEY_CATEGORY_ID, categoryId);
        FlowObj eqResetFlowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.RESET_EQ_SETTINGS, LorvevelMessageID.RESET_EQ_STATUS, param, listener);
        LorvevelSDK.getInst().addFlow(eqResetFlowObj);
    }

    @Override
    public void replaceEQSetting(int categoryIdFrom, int categoryIdTo, LorvevelDeviceListener listener) {
        HashMap<String, Object> param = new HashMap<>();
        param.put(KEY_CATEGORY_ID, categoryIdFrom);
        param.put(KEY_CATEGORY_ID_TO, categoryIdTo);
        FlowObj eqFlowObj = new FlowObj(LorvevelSDK.FLOW_ENUM.REPLACE_EQ_SETTINGS, LorvevelMessageID.REPLACE_EQ_STATUS, param, listener);
        LorvevelSDK.getInst().addFlow(eqFlowObj);
    }

    /********************************************************************************/
    /*                          Public Method                                       */
    /********************************************************************************/
    @Override
    public LorvevelPeqMgr getLorvevelPeqMgr() {
        return mLorvevelPeqMgr;
    }

    /********************************************************************************/
    /*                            Internal Method                                   */
    /********************************************************************************/
    void doGetEQSettings(FlowObj eqFlowObj) {
        // Both read flows start the same group read with a 2-second step timeout. Its GetEqSetting
        // completion branches on the flow type. A full read first empties the cache and the
        // manager's record list, so indices restart at 1.
        gLogger.d(TAG, "doGetEQSettings-begin");
        mLorvevelPeqMgr.setRespTimeout(2000);
        gLogger.d(TAG, "setRespTimeout-2000");
        if (eqFlowObj.getFlowEnum() == LorvevelSDK.FLOW_ENUM.GET_ALL_EQ_SETTINGS) {
            mEqSettingList.clear();
            mLorvevelPeqMgr.gMgrPeqData.getEqRecordtList().clear();
        }
        mLorvevelPeqMgr.updateGroupFlow();
        gLogger.d(TAG, "doGetEQSettings-end");
    }

    /**
     * Keeps only enabled bands, so the band count equals the number of parameters. For example, 10
     * bands with 3 enabled give 3 parameters and a count of 3. Returns null for null input. The
     * sample rate is not set here.
     */
    LorvevelEQPayload convertToEqPayload(PeqUiDataStru peqUiDataStru) {
        gLogger.d(TAG, "convertToEqPayload");
        LorvevelEQPayload eqPayload = null;
        if (peqUiDataStru != null) {
            eqPayload = new LorvevelEQPayload();
            List<PeqBandInfo> peqBandInfoList = peqUiDataStru.getPeqBandInfoList();
            gLogger.d(TAG, "peqBandInfoList size: " + peqBandInfoList.size());
            LinkedList<LorvevelEQPayload.EQIDParam> iirParams = new LinkedList<>();
            int totalEnableBand = 0;
            for (int i = 0; i < peqBandInfoList.size(); i++) {
                PeqBandInfo peqBandInfo = peqBandInfoList.get(i);
                if (peqBandInfo.isEnable()) {
                    LorvevelEQPayload.EQIDParam param = new LorvevelEQPayload.EQIDParam();
                    param.setFrequency(peqBandInfo.getFreq());
                    param.setGainValue(peqBandInfo.getGain());
                    param.setBandType(peqBandInfo.getBandType());
                    param.setQValue(peqBandInfo.getQ());
                    iirParams.add(param);
                    if (peqBandInfo.isEnable()) {
                        totalEnableBand++;
                    }
                }
            }

            eqPayload.setBandCount(totalEnableBand);

            eqPayload.setIirParams(iirParams);
        }
        return eqPayload;
    }

    /**
     * Writing can take longer than reading, so this flow uses a 10-second step timeout. Every path
     * either starts a manager step, which later ends in SetPEQGroupIdx or UpdateAndSave, or ends
     * the flow at once with STATUS_CANCEL.
     */
    void doSetEQSettings(FlowObj eqFlowObj) {
        gLogger.d(TAG, "setAndEnable-begin");
        mLorvevelPeqMgr.setRespTimeout(10000);
        gLogger.d(TAG, "setRespTimeout-10000");

        mTmpSaveOrNot = (Boolean) (eqFlowObj.getParameter().get(KEY_SAVE_OR_NOT));
        // Saving on earbuds requires the partner bud to be present; otherwise the request is
        // cancelled before anything is sent.
        if ((LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS) && mTmpSaveOrNot && !LorvevelSDK.getInst().gIsPartnerExisting) {
            gLogger.d(TAG, "doSetEQSettings: partner is not exist.");
            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
            return;
        }

        int categoryId = (Integer) (eqFlowObj.getParameter().get(KEY_CATEGORY_ID));
        LorvevelEQPayload eqPayload = (LorvevelEQPayload) (eqFlowObj.getParameter().get(KEY_PAYLOAD));

        // ===========================================
        // divide case
        mTmpEqSettings = null;
        // Categories 0 to 100 only switch the active group; they never write band data.
        if (categoryId <= 100) {
            // use exist group index data
            if (categoryId == 0) {
                // 'off' mode
                mTmpEqSettings = new LorvevelEQSettings();
                mTmpEqSettings.setCategoryId(0);
                mTmpEqSettings.setStatus(1);

                mLorvevelPeqMgr.setPeqGroupIdx((byte) 0);

            } else {
                // getEqIndex gives the 1-based group index for a category, or -1 when the category
                // is absent. The setting is then read from cache position index - 1, so a full
                // read must have filled the cache.
                int peqIndex = mLorvevelPeqMgr.gMgrPeqData.getEqIndex(categoryId);
                if (peqIndex < 0 || peqIndex > mEqSettingList.size()) {
                    gLogger.d(TAG, "EQ index is invalid");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    return;
                }
                gLogger.d(TAG, "peqIndex is " + peqIndex);
                gLogger.d(TAG, "mEqSettingList size is " + mEqSettingList.size());
                mTmpEqSettings = mEqSettingList.get(peqIndex - 1);
                mLorvevelPeqMgr.setPeqGroupIdx((byte) peqIndex);
            }
        } else if (categoryId > 100 && categoryId < 105 && eqPayload != null) {
            // customized
            for (LorvevelEQPayload.EQIDParam param : eqPayload.getIirParams()) {
                if (param.getFrequency() <= 0 || param.getQValue() <= 0) {
                    gLogger.d(TAG, "the value of Freq and Q should be larger than 0.");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    return;
                }
            }

            // With a list of rates, every rate must be one that getEqSampleRate supports, or
            // nothing is sent. Without a list, only the single sample rate is registered.
            if (eqPayload.getAllSampleRates() != null) {
                Map<Rate, Double> sampleRateMap = new HashMap<>();
                for (int sr : eqPayload.getAllSampleRates()) {
                    Rate sampleRate = getEqSampleRate(sr);
                    if (sampleRate == null) {
                        gLogger.d(TAG, "SampleRate not support: " + sr);
                        updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                        return;
                    }
                    sampleRateMap.put(sampleRate,(double) sr);
                }
                mLorvevelPeqMgr.setSampleRates(sampleRateMap);
            } else {
                Rate sampleRate = getEqSampleRate(eqPayload.getSampleRate());
                if (sampleRate == null) {
                    gLogger.d(TAG, "SampleRate not support: " + eqPayload.getSampleRate());
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                    return;
                }
                mLorvevelPeqMgr.addSampleRate(sampleRate, (double) eqPayload.getSampleRate());
            }

            int offsetIndex = 0;
            // Reuses the cached setting for this category, if any, so its payload is replaced in
            // place.
            for (LorvevelEQSettings eqSettings : mEqSettingList) {
                offsetIndex++;
                if (eqSettings.getCategoryId() == categoryId) {
                    mTmpEqSettings = eqSettings;
                    break;
                }
            }
            if (mTmpEqSettings == null) {
                // new setting, kept in the list only when it is saved
                int i = offsetIndex+1;
                mTmpEqSettings = new LorvevelEQSettings();
                mTmpEqSettings.setCategoryId(categoryId);
                mTmpEqSettings.setStatus(0);
                if (mTmpSaveOrNot) {
                    mEqSettingList.add(mTmpEqSettings);
                }
            }
            mTmpEqSettings.setEqPayload(eqPayload);
            // Each custom slot has its own storage offset: 101 maps to 0, and 104 maps to 3.
            int peqNvOffset = categoryId - 100 - 1;
            byte peqIndex = (byte) mLorvevelPeqMgr.gMgrPeqData.getEqIndex(categoryId);
            if (peqIndex == -1) {
                // not in the records yet: append as a new index
                peqIndex = (byte) (mLorvevelPeqMgr.gMgrPeqData.getEqRecordSize() + 1);
            }

            gLogger.d(TAG, "doSetEQSettings: categoryId=" + categoryId);

            // Writes bands and ext data to the slot, saving them only when saveOrNot is true.
            // Completion arrives as UpdateAndSave.
            mLorvevelPeqMgr.UpdateAndSavePeqData(peqNvOffset, genPeqUiDataStru(eqPayload), genPeqUiExtDataStru(categoryId, eqPayload), getTargetDeviceEnum(), mTmpSaveOrNot, peqIndex);

        } else if (categoryId > 100 && categoryId < 105 && eqPayload == null) {
            // eqPayload is null
            // if saveOrNot is true, the request is cancelled
            if (!mTmpSaveOrNot) {
                // categoryId 101~104 should be existed in the eq list before.
                if (mLorvevelPeqMgr.gMgrPeqData.getEqIndex(categoryId) != -1) {
                    // Selects the stored custom group without writing anything, like the preset
                    // branch.
                    byte peqIndex = (byte) mLorvevelPeqMgr.gMgrPeqData.getEqIndex(categoryId);
                    gLogger.d(TAG, "peqIndex is " + peqIndex);
                    gLogger.d(TAG, "mEqSettingList size is " + mEqSettingList.size());
                    mTmpEqSettings = mEqSettingList.get(peqIndex - 1);
                    mLorvevelPeqMgr.setPeqGroupIdx(peqIndex);
                } else {
                    gLogger.d(TAG, "EQ index is not exist, please save EQ data first.");
                    updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                }
            } else {
                updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
            }
        } else {
            // Reached for negative categories, categories of 105 and above, and custom categories
            // with a null payload.
            gLogger.d(TAG, "EQ index range is 0~104, and the eqPayload should not be null if index is 101~104");
            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
        }

        gLogger.d(TAG, "setAndEnable-end");
    }

    void doResetEQSettings(FlowObj eqFlowObj) {
        // Like a saving set, a reset on earbuds needs the partner bud present.
        if ((LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS)) {
            if (!LorvevelSDK.getInst().gIsPartnerExisting) {
                gLogger.d(TAG, "doResetEQSettings: partner is not exist.");
                updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                return;
            }
        }
        mLorvevelPeqMgr.setRespTimeout(2000);
        gLogger.d(TAG, "setRespTimeout-2000");
        mPresetIndex = (Integer) (eqFlowObj.getParameter().get(KEY_CATEGORY_ID));
        // Starts the reset chain: the result arrives in OnLoadBackupPeqSubContent.
        mLorvevelPeqMgr.readBackupSubsetContent();
    }

    /**
     * Starts the four-step replace chain: replaceEqSetting, then readUiExtData, then
     * updateUiExtData, then the cache update in the UpdateUiExtData case. Both categories must
     * already have group indices.
     */
    void doReplaceEQSettings(FlowObj eqFlowObj) {
        gLogger.d(TAG, "doReplaceEQSettings-begin");
        mLorvevelPeqMgr.setRespTimeout(2000);
        gLogger.d(TAG, "setRespTimeout-2000");
        if ((LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS)) {
            if (!LorvevelSDK.getInst().gIsPartnerExisting) {
                gLogger.d(TAG, "doReplaceEQSettings: partner is not exist.");
                updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
                return;
            }
        }

        mCategoryIdFrom = (Integer) (eqFlowObj.getParameter().get(KEY_CATEGORY_ID));
        mCategoryIdTo = (Integer) (eqFlowObj.getParameter().get(KEY_CATEGORY_ID_TO));
        int eqIndexFrom = mLorvevelPeqMgr.gMgrPeqData.getEqIndex(mCategoryIdFrom);
        mEqIndexReplaceTo = mLorvevelPeqMgr.gMgrPeqData.getEqIndex(mCategoryIdTo);

        if (eqIndexFrom < 0 || mEqIndexReplaceTo < 0) {
            gLogger.d(TAG, "EQ index is invalid");
            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
            return;
        }
        // The record list is 0-based, so the source record is at eqIndexFrom - 1; its offset is
        // used by both ext-data steps.
        mReplaceEqNvOffset = mLorvevelPeqMgr.gMgrPeqData.getEqRecord(eqIndexFrom - 1).offset;
        mLorvevelPeqMgr.replaceEqSetting(mCategoryIdFrom, mEqIndexReplaceTo);

        if (eqIndexFrom > 100) {
            gLogger.d(TAG, "EQ index range is 0~104, and the eqPayload should not be null if index is 101~104");
            updateResult(LorvevelStatusCode.STATUS_CANCEL, null);
        }
        gLogger.d(TAG, "doReplaceEQSettings-end");
    }

    /**
     * Maps a rate in Hz to its Rate constant, or null for any other value. Callers cancel the
     * request on null.
     */
    Rate getEqSampleRate(int sampleRate) {
        Rate rate = null;
        switch (sampleRate) {
            case 8000 :
                rate = Rate.R8;
                break;
            case 16000 :
                rate = Rate.R16;
                break;
            case 32000 :
                rate = Rate.R32;
                break;
            case 44100 :
                rate = Rate.R441;
                break;
            case 48000 :
                rate = Rate.R48;
                break;
            case 88200 :
                rate = Rate.R882;
                break;
            case 96000 :
                rate = Rate.R96;
                break;
        }

        return rate;
    }

    /**
     * Builds the fixed 10-band layout the manager takes. The first bandCount parameters become
     * enabled bands with bandwidth frequency / Q; for example, 1000 Hz at Q 2 gives 500. Any
     * further parameters and all unused slots are disabled zero bands. The master gain is taken
     * from the left gain.
     */
    private PeqUiDataStru genPeqUiDataStru(LorvevelEQPayload payload) {
        PeqBandInfo[] bandInfoStrus = new PeqBandInfo[10];
        List<LorvevelEQPayload.EQIDParam> params = payload.getIirParams();

        for (int i = 0; i < params.size(); i++) {
            float freq = params.get(i).getFrequency();
            float bw = freq / params.get(i).getQValue();
            float gain = params.get(i).getGainValue();
            if (i < payload.getBandCount()) {
                bandInfoStrus[i] = new PeqBandInfo(freq, bw, gain, (byte) 1);
            } else {
                bandInfoStrus[i] = new PeqBandInfo((float) 0, (float) 0, (float) 0, (byte) 0);
            }
        }

        for (int i = params.size(); i < 10; i++) {
            bandInfoStrus[i] = new PeqBandInfo((float) 0, (float) 0, (float) 0, (byte) 0);
        }
        PeqUiDataStru peqUserInputStru2018 = new PeqUiDataStru(bandInfoStrus);
        peqUserInputStru2018.setMasterGain(payload.getLeftGain());
        return peqUserInputStru2018;
    }

    /**
     * The sample-rate field holds either one plain rate or, when a list is given, a mask with one
     * bit per Rate ordinal. For example, rates with ordinals 3 and 4 give 0x18, which
     * getAllSampleRates turns back into the list.
     */
    private PeqUiExtDataStru genPeqUiExtDataStru(int categoryId, LorvevelEQPayload payload) {

        PeqUiExtDataStru ret = new PeqUiExtDataStru();
        ret.setCategoryID(categoryId);
        ret.setPayloadID(payload.getIndex());
        if (payload.getAllSampleRates() != null) {
            int allSrEnums = 0x00;
            for (int sr : payload.getAllSampleRates()) {
                Rate rateEnum = getEqSampleRate(sr);
                allSrEnums |= (0x01 << rateEnum.ordinal());
            }
            ret.setSampleRate(allSrEnums);
        } else {
            ret.setSampleRate(payload.getSampleRate());
        }
        ret.setBandCount((short) (int) payload.getBandCount());
        ret.setMasterGain(payload.getLeftGain());
        return ret;
    }

    /**
     * Presets carry no payload, only a category and an active flag. The flag is set when the given
     * value equals the running index.
     */
    private LorvevelEQSettings generatePresetEqSetting(int eqIndex) {
        LorvevelEQSettings eqSettings = new LorvevelEQSettings();
        eqSettings.setCategoryId(eqIndex);
        if (eqIndex == mRunningEqIndex) {
            eqSettings.setStatus(1);
        } else {
            eqSettings.setStatus(0);
        }

        return eqSettings;
    }

    /**
     * Values below the R8 rate are read as a mask of Rate ordinals, the form genPeqUiExtDataStru
     * writes. Each set bit up to R96's ordinal adds that rate. Any other value is a plain rate,
     * and it gives the R441 and R48 rates plus the value itself unless it equals either of those.
     * For example, 96000 gives three entries.
     */
    int[] getAllSampleRates(int sr) {
        LinkedList<Integer> tmp = new LinkedList<>();
        if (sr < Rate.R8.getSampleRateValue()) {
            // bitmask of Rate ordinals, decompose it into the sample rates
            for (short i = 0; i <= Rate.R96.ordinal(); i++) {
                if ((0x01 << i & sr) != 0) {
                    tmp.add(Rate.valueOf(i).getSampleRateValue());
                }
            }
        } else {
            // plain sampleRate: 44.1kHz, 48kHz and sr itself if it is another one
            tmp.add(Rate.R441.getSampleRateValue());
            tmp.add(Rate.R48.getSampleRateValue());

            if ((sr != Rate.R441.getSampleRateValue()) &&
                    (sr != Rate.R48.getSampleRateValue())) {
                tmp.add(sr);
            }
        }

        int[] ret = new int[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            ret[i] = tmp.get(i);
        }
        return ret;
    }

    /**
     * The category comes from the manager's record at eqIndex - 1, and the bands come from the
     * loaded UI data. The sample rate is resolved the same way as in OnLoadPeqUiExtData.
     */
    private LorvevelEQSettings generateCustomEqSetting(int eqIndex, PeqUiDataStru customPeqUiData) {
        int categoryId = mLorvevelPeqMgr.gMgrPeqData.getEqRecord(eqIndex - 1).catID;
        LorvevelEQSettings eqSettings = new LorvevelEQSettings();
        eqSettings.setCategoryId(categoryId);
        if (eqIndex == mRunningEqIndex) {
            eqSettings.setStatus(1);
        } else {
            eqSettings.setStatus(0);
        }

        LorvevelEQPayload eqPayload = convertToEqPayload(customPeqUiData);
        int[] allSR = getAllSampleRates(eqPayload.getSampleRate());
        eqPayload.setAllSampleRates(allSR);
        if (eqPayload.getSampleRate() < Rate.R8.getSampleRateValue()) {
            // the value is a bitmask of rates: use the rate other than 44.1kHz/48kHz
            // when there are three of them, otherwise 44.1kHz
            int sampleRate = Rate.R441.getSampleRateValue();
            if (allSR.length == 3) {
                for (int sr : allSR) {
                    if ((sr != Rate.R441.getSampleRateValue()) &&
                            (sr != Rate.R48.getSampleRateValue())) {
                        sampleRate = sr;
                        break;
                    }
                }
            }
            eqPayload.setSampleRate(sampleRate);
        }
        eqSettings.setEqPayload(eqPayload);
        return eqSettings;
    }

    /**
     * Collects records from the cache size onward. Preset records are added at once. At the first
     * custom record it starts an asynchronous load and returns; when that load finishes, the
     * LoadUiData case calls this method again, and it resumes after the new entry. For example,
     * records [preset, custom, preset]: add the preset and load the custom; next call, size 2, add
     * the last preset and notify. If the last record is custom, the next call finds size equal to
     * the total and notifies.
     */
    private void getAllEqPayload() {
        gLogger.d(TAG, "getAllEqPayload()");
        int listSize = mEqSettingList.size();

        int startIdx = listSize;
        if (listSize < mTotalEqCount) {
            for (int i = startIdx; i < mLorvevelPeqMgr.gMgrPeqData.getEqRecordSize(); i++) {
                AudioPathRecord record = mLorvevelPeqMgr.gMgrPeqData.getEqRecord(i);
                if (record.catID > 100) {
                    getCustomEqPayload(record.offset);
                    return;
                } else {
                    LorvevelEQSettings eqSettings = generatePresetEqSetting(record.catID);
                    mEqSettingList.add(eqSettings);
                    if (i == mLorvevelPeqMgr.gMgrPeqData.getEqRecordSize() - 1) {
                        notifyGetAllEqPayload();
                    }
                }
            }

        } else {
            notifyGetAllEqPayload();
        }
    }

    /**
     * Reports the full cache as a new list, so later edits to mEqSettingList do not change the
     * list in the message. The entries themselves are shared.
     */
    private void notifyGetAllEqPayload() {
        gLogger.d(TAG, "notifyGetAllEqPayload()");
        LinkedList<LorvevelEQSettings> eqList = new LinkedList<>();
        eqList.addAll(mEqSettingList);
        LorvevelEQStatusMsg msg = new LorvevelEQStatusMsg(eqList);
        msg.setMessageId(LorvevelMessageID.PEQ_INFO);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /*------------------------------------------------------------------------------

    LorvevelPeqMgr method with listener

    ------------------------------------------------------------------------------*/
    private void getCustomEqPayload(int targetEqInex) {
        // Callers pass a record's storage offset. The load runs off the callback thread, and its
        // results arrive through OnLoadPeqUiData, OnLoadPeqUiExtData and the LoadUiData
        // completion.
        GetUiDataThread getUiDataThread = new GetUiDataThread(targetEqInex);
        getUiDataThread.start();
    }

    /**
     * Returns the 0-based cache position of the first setting with this category, or -1 when none
     * matches.
     */
    private int getLorvevelEQSettingIndex(int categoryId) {
        int ret = -1;
        for (int i = 0; i < mEqSettingList.size(); i++) {
            LorvevelEQSettings setting = mEqSettingList.get(i);
            if (setting.getCategoryId() == categoryId) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    private LorvevelPeqMgr.TargetDeviceEnum getTargetDeviceEnum() {
        LorvevelPeqMgr.TargetDeviceEnum ret;
        if (LorvevelSDK.getInst().getDeviceType() == DeviceType.EARBUDS) {
            // earbuds use DUAL
            ret = LorvevelPeqMgr.TargetDeviceEnum.DUAL;
        } else {
            // otherwise, use the AGENT
            ret = LorvevelPeqMgr.TargetDeviceEnum.AGENT;
        }
        return ret;
    }

    /**
     * Runs loadPeqUiDataWithExtData for one record offset on its own thread; exceptions are only
     * logged.
     */
    class GetUiDataThread extends Thread {

        private int mTargetAppEqIndex;

        private GetUiDataThread(int targetAppEqIndex) {
            mTargetAppEqIndex = targetAppEqIndex;
        }

        public void run() {
            try {
                 mLorvevelPeqMgr.loadPeqUiDataWithExtData(mTargetAppEqIndex, getTargetDeviceEnum());
            } catch (Exception e) {
                gLogger.e(e);
            }
        }
    }

    /**
     * Selects the group matching mTmpEqSettings on a separate thread. A preset category is used as
     * the index directly, a stored custom category uses its record index, an unstored custom
     * category uses the next free index, and any other category gives 0.
     */
    class SetGroupIndexThread extends Thread {
        @Override
        public void run() {
            try {
                int peqIndex = 0;
                int categoryId = mTmpEqSettings.getCategoryId();
                if (categoryId <= 100) {
                    peqIndex = categoryId;
                } else if (categoryId > 100 && categoryId < 105) {
                    if (mLorvevelPeqMgr.gMgrPeqData.getEqIndex(categoryId) != -1) {
                        peqIndex = mLorvevelPeqMgr.gMgrPeqData.getEqIndex(categoryId);
                    } else {
                        // not in the records yet: append as a new index
                        peqIndex = mLorvevelPeqMgr.gMgrPeqData.getEqRecordSize() + 1;
                    }
                }
                mLorvevelPeqMgr.setPeqGroupIdx((byte) peqIndex);
            } catch (Exception e) {
                gLogger.e(e);
            }
        }
    }
}
