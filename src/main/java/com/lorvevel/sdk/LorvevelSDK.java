/*
 * Process-wide entry point that owns the device connector, lazily builds per-chip-family controls
 * (FOTA, device, PEQ, common) and runs queued flows one at a time. Mutating methods share one fair
 * static lock: each tries it at once, else waits up to 3000 ms, and skips its body without error
 * if it still fails. init must run first, because the getters return null while the connector is
 * null, and all but the common-control getter also need gIsChipInitialized. addFlow enqueues a
 * FlowObj, runNextFlow polls it, and execFlow routes it by FLOW_ENUM. A false result from a
 * control moves straight on to the next queued flow.
 */
package com.lorvevel.sdk;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

// Single-Instance
public class LorvevelSDK {
    /**
     * Created eagerly when the class loads; the private constructor makes getInst the only way to
     * reach it.
     */
    private static LorvevelSDK gSingletonInstance = new LorvevelSDK();

    String TAG = "LorvevelSDK";

    private Context mCtx;
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    private LorvevelConnector mLorvevelConnector;

    private LorvevelCommonControl mLorvevelCommonControl;
    private LorvevelPEQControl mLorvevelEQControl;

    /**
     * Public and mutable; init sets mChipType from its argument and initControl resets it to
     * UNKNOWN, and the control getters switch on it.
     */
    public ChipType mChipType = ChipType.UNKNOWN;
    public DeviceType mDeviceType = DeviceType.UNKNOWN;

    /**
     * One cached FOTA control per chip family; both dual chip types share the relay variant.
     */
    private AB155xFotaControl mAB155xFotaControl;
    private AB1562FotaControl mAB1562FotaControl;
    private AB1568FotaControl mAB1568FotaControl;
    private AB1568RelayFotaControl mAB1568RelayFotaControl;

    private AB155xDeviceControl mAB155xDeviceControl;
    private AB1562DeviceControl mAB1562DeviceControl;
    private AB1568DeviceControl mAB1568DeviceControl;

    /**
     * Package-visible status flags exposed read-only by the public getters near the end of the
     * class; gIsChipInitialized gates every control getter except getLorvevelCommonControl.
     */
    FotaStatus gFotaStatus = FotaStatus.STATUS_UNKNOWN;
    boolean gIsFotaRunning = false;
    boolean gIsRoleSwitching = false;
    boolean gIsPartnerExisting = false;
    boolean gIsChipInitialized = false;
    boolean gIsAgentRightSideDevice = false;

    private LorvevelSDK() {
    }

    public static LorvevelSDK getInst() {
        return gSingletonInstance;
    }

    /**
     * Delegates with ChipType.UNKNOWN, so FOTA and device control getters return null until
     * mChipType is set to a known family.
     */
    public void init(Context ctx) {
        gLogger.d(TAG, "init()");
        init(ctx, ChipType.UNKNOWN);
    }

    /**
     * Replaces the connector and clears every cached control without destroying it, so the next
     * getter call builds fresh controls bound to the new connector.
     */
    public void init(Context ctx, ChipType chipType) {
        gLogger.d(TAG, "init(): " + chipType);
        try {
            // The plain tryLock takes a free lock at once, even ahead of waiting threads; the
            // timed form honours fairness. If both fail, the body is skipped and no state changes.
            // An interrupt during the wait is caught and logged.
            if (gFairLocker.tryLock() || gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {

                mCtx = ctx;
                mChipType = chipType;
                mLorvevelConnector = new LorvevelConnector(mCtx);

                // set all control to null
                mLorvevelCommonControl = null;
                mLorvevelEQControl = null;

                mAB155xFotaControl = null;
                mAB1562FotaControl = null;
                mAB1568FotaControl = null;
                mAB1568RelayFotaControl = null;

                mAB155xDeviceControl = null;
                mAB1562DeviceControl = null;
                mAB1568DeviceControl = null;
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            // Unlocks only if this thread holds the lock; calling unlock after a failed acquire
            // would throw IllegalMonitorStateException. Because the lock is reentrant, nested
            // calls such as destroy to destroyMgr each release only their own hold.
            if (gFairLocker.isHeldByCurrentThread()) {
                gFairLocker.unlock();
            }
        }
    }

    /**
     * Tears down in order: the managers of the cached controls, then each existing FOTA control,
     * then the connector. The fields keep their references; only init clears them.
     */
    public void destroy() {
        gLogger.d(TAG, "destroy()");
        try {
            if (gFairLocker.tryLock() || gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {
                destroyMgr();

                // destroy all FotaControl
                if (mAB155xFotaControl != null) {
                    mAB155xFotaControl.destroy();
                }
                if (mAB1562FotaControl != null) {
                    mAB1562FotaControl.destroy();
                }
                if (mAB1568FotaControl != null) {
                    mAB1568FotaControl.destroy();
                }
                if (mAB1568RelayFotaControl != null) {
                    mAB1568RelayFotaControl.destroy();
                }

                // destroy mLorvevelConnector
                mLorvevelConnector.destroy();
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (gFairLocker.isHeldByCurrentThread()) {
                gFairLocker.unlock();
            }
        }
    }

    /**
     * Drops per-device controls but keeps the FOTA controls, which getLorvevelFotaControl reuses
     * unless the device changed. The chip type goes back to UNKNOWN and gIsChipInitialized to
     * false. Until the chip is identified again, every getter except getLorvevelCommonControl
     * returns null.
     */
    void initControl() {
        gLogger.d(TAG, "initMgr-begin");
        try {
            if (gFairLocker.tryLock() || gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {
                // Runs first so the managers of the controls about to be dropped are destroyed
                // while their references still exist; the nested lock acquire succeeds because the
                // lock is reentrant.
                destroyMgr();

                mLorvevelCommonControl = null;
                mLorvevelEQControl = null;

                // keep mAB155x/2/8FotaControl
                mAB155xDeviceControl = null;
                mAB1562DeviceControl = null;
                mAB1568DeviceControl = null;

                mChipType = ChipType.UNKNOWN;
                gIsChipInitialized = false;
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (gFairLocker.isHeldByCurrentThread()) {
                gFairLocker.unlock();
            }
        }
        gLogger.d(TAG, "initMgr-end");
    }

    /**
     * Destroys the manager behind each cached device, PEQ and common control but keeps the
     * references and leaves FOTA controls alone. Callers decide whether to null the fields
     * afterwards.
     */
    void destroyMgr() {
        gLogger.d(TAG, "destroyMgr-begin");
        try {
            if (gFairLocker.tryLock() || gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (mAB155xDeviceControl != null) {
                    mAB155xDeviceControl.getLorvevelMmiMgr().destroy();
                }
                if (mAB1562DeviceControl != null) {
                    mAB1562DeviceControl.getLorvevelMmiMgr().destroy();
                }
                if (mAB1568DeviceControl != null) {
                    mAB1568DeviceControl.getLorvevelMmiMgr().destroy();
                }

                if (mLorvevelEQControl != null) {
                    mLorvevelEQControl.getLorvevelPeqMgr().destroy();
                }

                if (mLorvevelCommonControl != null) {
                    mLorvevelCommonControl.getLorvevelCommonMgr().destroy();
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (gFairLocker.isHeldByCurrentThread()) {
                gFairLocker.unlock();
            }
        }
        gLogger.d(TAG, "destroyMgr-end");
    }

    public LorvevelConnector getLorvevelDeviceConnector() {
        return mLorvevelConnector;
    }

    /**
     * Compares the target address of the device a control was built for with the connector's
     * current device using equals. Example: a control built for address A while the connector now
     * holds B returns true, and the caller rebuilds the control. Both devices and the controller's
     * address must be non-null.
     */
    boolean isNewDevice(LorvevelDevice deviceOfController) {
        boolean ret = false;
        LorvevelDevice lorvevelDevice = mLorvevelConnector.getDevice();

        if (!deviceOfController.getTargetAddr().equals(lorvevelDevice.getTargetAddr())) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the cached FOTA control for the current chip family. It builds one on first use, and
     * when isNewDevice reports a different address it destroys the old one and builds a
     * replacement.
     */
    public LorvevelFOTAControl getLorvevelFotaControl() {

        if (mLorvevelConnector == null) {
            gLogger.d(TAG, "mLorvevelConnector == null");
            return null;
        }

        if (!gIsChipInitialized) {
            gLogger.d(TAG, "chip not initialized");
            return null;
        }

        // AB1562 and AB1562E share one control, and AB1565_DUAL and AB1568_DUAL share the relay
        // control. UNKNOWN and any other chip type reach the default branch and return null.
        switch (mChipType) {
            case AB155x:
                if (mAB155xFotaControl == null) {
                    gLogger.d(TAG, "create AB155xFotaControl");
                    mAB155xFotaControl = new AB155xFotaControl(mLorvevelConnector);
                } else {
                    if (isNewDevice(mAB155xFotaControl.getDevice())) {
                        mAB155xFotaControl.destroy();
                        gLogger.d(TAG, "create another AB155xFotaControl");
                        mAB155xFotaControl = new AB155xFotaControl(mLorvevelConnector);
                    }
                }
                return mAB155xFotaControl;
            case AB1562:
            case AB1562E:
                if (mAB1562FotaControl == null) {
                    gLogger.d(TAG, "create AB1562FotaControl");
                    mAB1562FotaControl = new AB1562FotaControl(mLorvevelConnector);
                } else {
                    if (isNewDevice(mAB1562FotaControl.getDevice())) {
                        mAB1562FotaControl.destroy();
                        gLogger.d(TAG, "create another AB1562FotaControl");
                        mAB1562FotaControl = new AB1562FotaControl(mLorvevelConnector);
                    }
                }
                return mAB1562FotaControl;
            case AB1568:
                if (mAB1568FotaControl == null) {
                    gLogger.d(TAG, "create AB1568FotaControl");
                    mAB1568FotaControl = new AB1568FotaControl(mLorvevelConnector);
                } else {
                    if (isNewDevice(mAB1568FotaControl.getDevice())) {
                        mAB1568FotaControl.destroy();
                        gLogger.d(TAG, "create another AB1568FotaControl");
                        mAB1568FotaControl = new AB1568FotaControl(mLorvevelConnector);
                    }
                }
                return mAB1568FotaControl;
            case AB1565_DUAL:
            case AB1568_DUAL:
                if (mAB1568RelayFotaControl == null) {
                    gLogger.d(TAG, "create AB1568RelayFotaControl");
                    mAB1568RelayFotaControl = new AB1568RelayFotaControl(mLorvevelConnector);
                } else {
                    if (isNewDevice(mAB1568RelayFotaControl.getDevice())) {
                        mAB1568RelayFotaControl.destroy();
                        gLogger.d(TAG, "create another AB1568RelayFotaControl");
                        mAB1568RelayFotaControl = new AB1568RelayFotaControl(mLorvevelConnector);
                    }
                }
                return mAB1568RelayFotaControl;
            default:
                break;
        }
        return null;
    }

    /**
     * A single PEQ control serves every chip type; on a device change only its PEQ manager is
     * destroyed before it is rebuilt.
     */
    public PEQControl getLorvevelEQControl() {

        if (mLorvevelConnector == null) {
            gLogger.d(TAG, "mLorvevelConnector == null");
            return null;
        }

        if (!gIsChipInitialized) {
            gLogger.d(TAG, "chip not initialized");
            return null;
        }

        if (mLorvevelEQControl == null) {
            gLogger.d(TAG, "create LorvevelPEQControl");
            mLorvevelEQControl = new LorvevelPEQControl(getLorvevelDeviceConnector());
        } else if (isNewDevice(mLorvevelEQControl.getDevice())) {
            mLorvevelEQControl.getLorvevelPeqMgr().destroy();
            gLogger.d(TAG, "create another LorvevelPEQControl");
            mLorvevelEQControl = new LorvevelPEQControl(getLorvevelDeviceConnector());

        }
        return mLorvevelEQControl;
    }

    public LorvevelDeviceControl getLorvevelDeviceControl() {
        if (mLorvevelConnector == null) {
            gLogger.d(TAG, "mLorvevelConnector == null");
            return null;
        }

        if (!gIsChipInitialized) {
            gLogger.d(TAG, "chip not initialized");
            return null;
        }

        // Uses the same cache-and-replace rule as getLorvevelFotaControl, with one control per chip
        // family.
        switch (mChipType) {
            case AB155x:
                if (mAB155xDeviceControl == null) {
                    gLogger.d(TAG, "create AB155xDeviceControl");
                    mAB155xDeviceControl = new AB155xDeviceControl(getLorvevelDeviceConnector());
                } else {
                    if (isNewDevice(mAB155xDeviceControl.getDevice())) {
                        mAB155xDeviceControl.getLorvevelMmiMgr().destroy();
                        gLogger.d(TAG, "create another AB155xDeviceControl");
                        mAB155xDeviceControl = new AB155xDeviceControl(getLorvevelDeviceConnector());
                    }
                }
                return mAB155xDeviceControl;
            case AB1562:
            case AB1562E:
                if (mAB1562DeviceControl == null) {
                    gLogger.d(TAG, "create AB1562DeviceControl");
                    mAB1562DeviceControl = new AB1562DeviceControl(getLorvevelDeviceConnector());
                } else {
                    if (isNewDevice(mAB1562DeviceControl.getDevice())) {
                        mAB1562DeviceControl.getLorvevelMmiMgr().destroy();
                        gLogger.d(TAG, "create another AB1562DeviceControl");
                        mAB1562DeviceControl = new AB1562DeviceControl(getLorvevelDeviceConnector());
                    }
                }
                return mAB1562DeviceControl;
            // Here AB1568 and both dual types share one device control, unlike the FOTA getter,
            // which gives the dual types a separate relay control.
            case AB1568:
            case AB1565_DUAL:
            case AB1568_DUAL:
                if (mAB1568DeviceControl == null) {
                    gLogger.d(TAG, "create AB1568DeviceControl");
                    mAB1568DeviceControl = new AB1568DeviceControl(getLorvevelDeviceConnector());
                } else {
                    if (isNewDevice(mAB1568DeviceControl.getDevice())) {
                        mAB1568DeviceControl.getLorvevelMmiMgr().destroy();
                        gLogger.d(TAG, "create another AB1568DeviceControl");
                        mAB1568DeviceControl = new AB1568DeviceControl(getLorvevelDeviceConnector());
                    }
                }
                return mAB1568DeviceControl;
            default:
                break;
        }
        return null;
    }

    /**
     * Returns null whenever getLorvevelDeviceControl does, for example before chip initialization
     * or for an unmapped chip type. execFlow's default branch calls execFlow on this result.
     */
    public SDKBaseControl getBaseDeviceControl() {
        LorvevelDeviceControl lorvevelDeviceControl = getLorvevelDeviceControl();
        if (lorvevelDeviceControl == null) {
            return null;
        } else {
            return (SDKBaseControl) lorvevelDeviceControl;
        }
    }

    /**
     * Skips the gIsChipInitialized check, so the common control is available while mChipType is
     * still UNKNOWN. That is when execFlow routes GET_CHIP_NAME and GET_DEVICE_TYPE to it.
     */
    CommonControl getLorvevelCommonControl() {
        if (mLorvevelConnector == null) {
            gLogger.d(TAG, "mLorvevelConnector == null");
            return null;
        }

        if (mLorvevelCommonControl == null) {
            gLogger.d(TAG, "create LorvevelCommonControl");
            mLorvevelCommonControl = new LorvevelCommonControl(getLorvevelDeviceConnector());
        } else {
            if (isNewDevice(mLorvevelCommonControl.getDevice())) {
                mLorvevelCommonControl.getLorvevelCommonMgr().destroy();
                gLogger.d(TAG, "create another LorvevelCommonControl");
                mLorvevelCommonControl = new LorvevelCommonControl(getLorvevelDeviceConnector());
            }
        }
        return mLorvevelCommonControl;
    }

    public ChipType getChipType() {
        return mChipType;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public FotaStatus getFotaStatus() {
        return gFotaStatus;
    }

    public boolean isFotaRunning() {
        return gIsFotaRunning;
    }

    public boolean isRoleSwitching() {
        return gIsRoleSwitching;
    }

    public boolean isPartnerExisting() {
        return gIsPartnerExisting;
    }

    public boolean isAgentRightSideDevice() {
        return gIsAgentRightSideDevice;
    }

    /**
     * Static and fair; it guards control lifecycle and the flow state. The fairness ordering
     * applies only to the timed tryLock, because the untimed tryLock ignores waiting threads.
     */
    static ReentrantLock gFairLocker = new ReentrantLock(true);

    /**
     * A concurrent queue lets addFlow enqueue before taking the lock. mRunningFlow being non-null
     * means a flow is in progress and new flows wait behind it.
     */
    static ConcurrentLinkedQueue<FlowObj> mFlowQueue = new ConcurrentLinkedQueue<FlowObj>();
    static FlowObj mRunningFlow;

    /**
     * Drops all pending flows and forgets the running one, so the next addFlow starts its flow
     * immediately.
     */
    void initFlowQueue() {
        gLogger.d(TAG, "initFlowQueue-begin");
        try {
            if (gFairLocker.tryLock() || gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {
                mFlowQueue.clear();
                mRunningFlow = null; //initialize
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (gFairLocker.isHeldByCurrentThread()) {
                gFairLocker.unlock();
            }
        }
        gLogger.d(TAG, "initFlowQueue-end");
    }

    /**
     * Example: with the queue empty and nothing running, adding A makes runNextFlow poll and
     * execute A at once. Adding B while A runs only queues B and logs A's kind.
     */
    void addFlow(FlowObj flowObj) {
        gLogger.d(TAG, "addFlow-begin");
        if (flowObj == null) {
            gLogger.d(TAG, "flowObj is null");
            return;
        }
        gLogger.d(TAG, "addFlow: " + flowObj.getFlowEnum());

        // Enqueued before locking, so the flow stays queued even if the lock times out, and a
        // later runNextFlow picks it up.
        mFlowQueue.add(flowObj);
        try {
            if (gFairLocker.tryLock() || gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (mRunningFlow == null) {
                    runNextFlow();
                } else {
                    gLogger.d(TAG, "mRunningFlow: " + mRunningFlow.getFlowEnum());
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (gFairLocker.isHeldByCurrentThread()) {
                gFairLocker.unlock();
            }
        }

        gLogger.d(TAG, "addFlow-end");
    }

    /**
     * Takes the head of the queue as mRunningFlow and executes it; an empty queue clears
     * mRunningFlow so the next addFlow can start work. The early returns still pass through the
     * finally block and release the lock.
     */
    void runNextFlow() {
        gLogger.d(TAG, "runNextFlow-begin");
        try {
            if (gFairLocker.tryLock() || gFairLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (mFlowQueue.isEmpty()) {
                    mRunningFlow = null;
                    gLogger.d(TAG, "mFlowQueue-isEmpty");
                    return;
                } else {
                    mRunningFlow = mFlowQueue.poll();
                }

                if (mRunningFlow != null) {
                    execFlow(mRunningFlow);
                } else {
                    gLogger.d(TAG, "mRunningFlow is null");
                    return;
                }
            }
        } catch (Exception e) {
            // When a flow throws, for example because its control is null, that flow is discarded
            // and the next one starts. The recursion re-enters the lock this thread already holds.
            gLogger.e(e);
            mRunningFlow = null;
            runNextFlow();
        } finally {
            if (gFairLocker.isHeldByCurrentThread()) {
                gFairLocker.unlock();
            }
        }
        gLogger.d(TAG, "runNextFlow-end");
    }

    /**
     * The EQ and common controls are read from their fields, not built here, so
     * getLorvevelEQControl or getLorvevelCommonControl must have run first. Otherwise the
     * NullPointerException reaches runNextFlow, which drops the flow.
     */
    void execFlow(FlowObj flowObj) {
        gLogger.d(TAG, "execFlow-begin");
        boolean ret;

        switch (flowObj.getFlowEnum()) {
            case GET_ALL_EQ_SETTINGS:
            case GET_RUNNING_EQ_SETTINGS:
            case SET_EQ_SETTINGS:
            case RESET_EQ_SETTINGS:
            case REPLACE_EQ_SETTINGS:
                ret = mLorvevelEQControl.execFlow(flowObj);
                break;

            case GET_CHIP_NAME:
            case GET_DEVICE_TYPE:
                ret = mLorvevelCommonControl.execFlow(flowObj);
                break;

            default:
                ret = getBaseDeviceControl().execFlow(flowObj);
                break;
        }

        // False means the control did not take the flow, so the queue advances now. On true the
        // flow stays in mRunningFlow, and nothing advances until runNextFlow is called again.
        if (!ret) {
            gLogger.d(TAG, "ret == false");
            mRunningFlow = null;
            runNextFlow();
        }
        gLogger.d(TAG, "execFlow-end");
    }

    /**
     * execFlow routes the five EQ kinds to the PEQ control and GET_CHIP_NAME and GET_DEVICE_TYPE
     * to the common control. Every other kind goes to the base device control.
     */
    enum FLOW_ENUM {
        GET_ALL_EQ_SETTINGS,
        GET_RUNNING_EQ_SETTINGS,
        SET_EQ_SETTINGS,
        RESET_EQ_SETTINGS,
        REPLACE_EQ_SETTINGS,

        GET_DEVICE_INFO,
        SET_DEVICE_NAME,
        GET_ANC_SETTINGS,
        SET_ANC_SETTINGS,
        GET_AUTO_PLAY_PAUSE_STATUS,
        SET_AUTO_PLAY_PAUSE_STATUS,
        GET_AUTO_POWER_OFF_STATUS,
        SET_AUTO_POWER_OFF_STATUS,
        GET_MULTI_AI_STATUS,
        SET_MULTI_AI_STATUS,
        GET_FIND_MY_BUDS,
        SET_FIND_MY_BUDS,
        GET_GESTURE_STATUS,
        SET_GESTURE_STATUS,
        RESET_GESTURE_STATUS,
        GET_RUNNING_OTA_INFO,
        GET_TWS_CONNECT_STATUS,
        SYNC_CRC_WITH_DEVICE,
        GET_SEALING_STATUS,
        GET_BATTERY_INFO,

        GET_CHIP_NAME,
        GET_SMART_SWITCH_STATUS,
        SET_SMART_SWITCH_STATUS,
        GET_TOUCH_STATUS,
        SET_TOUCH_STATUS,
        SEND_CUSTOM_CMD,
        GET_SDK_VERSION,
        GET_SHARE_MODE_STATE,
        SET_SHARE_MODE, 
        GET_DEVICE_TYPE,
        GET_SIDETONE_LEVEL,
        SET_SIDETONE_LEVEL,

        START_ANC_USER_TRIGGER,
        STOP_ANC_USER_TRIGGER,
        RESTORE_ANC_USER_TRIGGER_COEF,
        UPDATE_ANC_USER_TRIGGER_COEF,


        GET_EAR_CANAL_COMPENSATION_STATUS,
        SET_EAR_CANAL_COMPENSATION_STATUS,

        GET_ENVIRONMENT_DETECTION_INFO,
        GET_ENVIRONMENT_DETECTION_STATUS,
        SET_ENVIRONMENT_DETECTION_STATUS,

        GET_USER_UNAWARE_STATUS,
        SET_USER_UNAWARE_STATUS,
    }




}
