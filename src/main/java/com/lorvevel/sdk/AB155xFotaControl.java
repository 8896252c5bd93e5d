/*
 * Drives a firmware-over-the-air update for a dual (paired) or single earbud through
 * LorvevelFotaMgrEx, which reports back through two listener objects. Public calls take
 * mUnfairLocker, trying once at once and then for up to 10 s, so only one of them runs at a time.
 * requestDFUInfo then blocks on mFlowLock until onVersionReceived has built a FotaInfo, or until 5
 * s pass. The usual order is requestDFUInfo, startDataTransfer, then applyNewFirmware, with
 * stopDataTransfer to cancel. Progress and status go to the listener passed to startDataTransfer
 * and to every registered listener; the running, role-switch and status flags live in
 * LorvevelSDK's shared fields.
 */
package com.lorvevel.sdk;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelFotaExListener;
import com.lorvevel.libfota155x.LorvevelFotaListener;
import com.lorvevel.libfota155x.LorvevelFotaMgrEx;
import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.RofsInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * LorvevelFOTAControl for the AB155x family. It drives LorvevelFotaMgrEx and keeps the shared FOTA
 * state in LorvevelSDK's global fields. Public calls are serialized by mUnfairLocker.
 */
public class AB155xFotaControl implements LorvevelFOTAControl{
    protected String TAG = AB155xFotaControl.class.getSimpleName();
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    ReentrantLock mUnfairLocker = new ReentrantLock();
    /**
     * Milliseconds. It is used directly as the 5 s wait for version replies and doubled to 10 s as
     * the wait for mUnfairLocker in every locked call.
     */
    private final int API_TIMEOUT = 5000;

    LorvevelConnector mLorvevelConnector = null;
    LorvevelDevice mLorvevelDevice = null;
    LorvevelLinker mLorvevelLinker = null;

    /**
     * Set from onAgentChannelReceived. onVersionReceived uses it to map the agent and partner
     * roles onto the left and right earbuds.
     */
    private boolean mAgentIsRightSide = false;
    private int mCurrentProgress = 0;
    String mLeftVersion;
    String mRightVersion;
    /**
     * Reset to false by startDataTransfer and set by notifyPartnerTransferComplete. In dual mode
     * it moves progress into the upper half of the scale.
     */
    private boolean mIsPartnerTransferComplete = false;
    /**
     * True means both earbuds are updated (TWS version query, dual transfer).
     * requestDFUInfo(target), startDataTransfer and onVersionReceived all read or set it.
     */
    private boolean mIsMCSyncFOTA = true;
    FotaInfo mFotaInfo;
    /**
     * Monitor that requestDFUInfo waits on. onVersionReceived and stopDataTransfer notify it.
     */
    private Object mFlowLock = new Object();

    LorvevelFOTAStatusListener mLorvevelFOTAStatusListener;

    /**
     * Extra listeners added by registerOTAStatusListener. Code here iterates them and changes them
     * only while synchronized on the queue.
     */
    ConcurrentLinkedQueue<LorvevelFOTAStatusListener> mFotaStatusListenerQueue;
    LorvevelFotaMgrEx mLorvevelFotaMgrEx = null;

    /**
     * Picks a GATT link parameter when the device prefers BLE and an SPP parameter for any other
     * protocol. It then builds the manager for the device's target address and attaches both
     * callback objects under TAG, so callbacks can arrive from the moment the constructor returns.
     */
    public AB155xFotaControl(LorvevelConnector connector) {
        mLorvevelConnector = connector;
        mLorvevelDevice = mLorvevelConnector.getDevice();
        mLorvevelLinker = mLorvevelConnector.getLorvevelLinker();
        mFotaStatusListenerQueue = new ConcurrentLinkedQueue<>();
        LinkParam linkParam;
        if(mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE){
            linkParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
        }
        else {
            linkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr());
        }
        mLorvevelFotaMgrEx = new LorvevelFotaMgrEx(mLorvevelDevice.getTargetAddr(), mLorvevelLinker, linkParam);
        mLorvevelFotaMgrEx.addLorvevelFotaListener(TAG, mLorvevelFotaExListener);
        mLorvevelFotaMgrEx.addListener(TAG, mLorvevelFotaListener);
    }

    @Override
    public LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }

    @Override
    public FotaStatus getOTAStatus() {
        return LorvevelSDK.getInst().gFotaStatus;
    }

    @Override
    public int getCurrentProgress() {
        return mCurrentProgress;
    }

    @Override
    public FotaInfo requestDFUInfo() {
        gLogger.d(TAG, "requestDFUInfo-begin");
        try {
            // A plain tryLock() takes the lock at once if it is free, even ahead of queued
            // threads. Otherwise the call waits up to 10 s. If the lock is still not obtained,
            // nothing is queried and the method returns whatever mFotaInfo already holds.
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
                synchronized (mFlowLock) {
                    // The old results are cleared before the query so that onVersionReceived only
                    // pairs up replies to this request.
                    mFotaInfo = null;
                    mLeftVersion = null;
                    mRightVersion = null;
                    if (mIsMCSyncFOTA) {
                        mLorvevelFotaMgrEx.getTwsFwVersion();
                    } else {
                        mLorvevelFotaMgrEx.getSingleFwVersion();
                    }
                    gLogger.d(TAG, "FlowLock with timeout 5s");
                    // This releases mFlowLock but keeps mUnfairLocker. It returns on a notify from
                    // onVersionReceived or stopDataTransfer, or after 5 s, and in that last case
                    // mFotaInfo stays null.
                    mFlowLock.wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (mUnfairLocker.isHeldByCurrentThread())
                mUnfairLocker.unlock();
        }
        gLogger.d(TAG, "requestDFUInfo-end");
        return mFotaInfo;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget) {
        // Only Single selects a single-earbud query; every other target value selects the dual
        // query.
        switch (fotaTarget) {
            case Single:
                mIsMCSyncFOTA = false;
                break;
            default:
                mIsMCSyncFOTA = true;
                break;
        }
        return requestDFUInfo();
    }

    @Override
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTarget) {
        return null;
    }

    @Override
    public void preTransferInit() {

    }

    @Override
    public boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "startDataTransfer-begin");
        gLogger.d(TAG, "isBackgroundFOTA= " + fotaSettings.isBackgroundFOTA());
        gLogger.d(TAG, "BatteryLevelThrd= " + fotaSettings.getBatteryLevelThrd());
        try {
            // If the lock is not obtained, no transfer starts and the return value is whatever
            // gIsFotaRunning held before the call.
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
                LorvevelSDK.getInst().gIsRoleSwitching = false;
                mIsPartnerTransferComplete = false;
                mLorvevelFOTAStatusListener = listener;
                // setFilePath takes the right image first and then the left one.
                mLorvevelFotaMgrEx.setFilePath(fotaSettings.getRightBinFilePath(), fotaSettings.getLeftBinFilePath());
                LinkParam param;
                if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {
                    GattLinkParam gattParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
                    param = gattParam;
                    // For BLE the link asks for high connection priority during the transfer.
                    gattParam.setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                } else {
                    param = new SppLinkParam(mLorvevelDevice.getTargetAddr());
                }
                // Unlike requestDFUInfo(target), only the Dual target turns on dual mode here; any
                // other target value runs a single transfer.
                mIsMCSyncFOTA = (fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual);
                // The last argument is passed as a constant true. The running flag and
                // STATUS_STARTED are set only after start returns without throwing, so a throwing
                // start leaves gIsFotaRunning false through the catch.
                mLorvevelFotaMgrEx.start(param, fotaSettings.getBatteryLevelThrd(), fotaSettings.isBackgroundFOTA(), mIsMCSyncFOTA, true);
                LorvevelSDK.getInst().gIsFotaRunning = true;
                LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_STARTED;

                // The status notification is posted to the main looper, so listeners get
                // STATUS_STARTED on the UI thread after this call returns.
                Handler handler = new Handler(mLorvevelConnector.getLorvevelLinker().getContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
                    }
                });
            }
        } catch (Exception e) {
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
            LorvevelSDK.getInst().gIsFotaRunning = false;
        } finally {
            if (mUnfairLocker.isHeldByCurrentThread())
                mUnfairLocker.unlock();
        }

        gLogger.d(TAG, "startDataTransfer-end");
        return LorvevelSDK.getInst().gIsFotaRunning;
    }

    @Override
    public boolean stopDataTransfer() {
        gLogger.d(TAG, "stopDataTransfer-begin");
        boolean ret = false;

        // The notify comes before taking mUnfairLocker. A requestDFUInfo blocked in wait holds
        // that lock for up to 5 s; waking it lets the lock go so cancel() can run sooner.
        synchronized (mFlowLock) {
            gLogger.d(TAG, "notify FlowLock");
            mFlowLock.notify();
        }
        try {
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
                // ret becomes true once cancel() returns; the outcome of the cancel itself is
                // reported later through the listeners.
                mLorvevelFotaMgrEx.cancel();
                ret = true;
            }
        } catch (Exception e) {
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (mUnfairLocker.isHeldByCurrentThread())
                mUnfairLocker.unlock();
        }
        gLogger.d(TAG, "stopDataTransfer-end");
        return ret;
    }

    @Override
    public void postTransferCleanup() {

    }

    @Override
    public boolean applyNewFirmware(int batteryLevelThrd) {
        gLogger.d(TAG, "applyNewFirmware-begin");
        boolean ret = false;
        try {
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT * 2, TimeUnit.MILLISECONDS)) {
                // The running flag is raised before startCommitProcess. If that call throws, the
                // catch sets EXCEPTION but leaves gIsFotaRunning true.
                LorvevelSDK.getInst().gIsFotaRunning = true;
                LorvevelSDK.getInst().gIsRoleSwitching = false;
                mLorvevelFotaMgrEx.startCommitProcess(batteryLevelThrd);
                ret = true;
            }
        } catch (Exception e) {
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        } finally {
            if (mUnfairLocker.isHeldByCurrentThread())
                mUnfairLocker.unlock();
        }
        gLogger.d(TAG, "applyNewFirmware-end");
        // Returns false when the lock was not obtained or startCommitProcess threw.
        return ret;
    }

    @Override
    public void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "registerOTAStatusListener-begin");
        synchronized (mFotaStatusListenerQueue) {
            // The contains check under the queue's monitor keeps each listener in the queue at
            // most once. Registering the same listener again does nothing.
            if (!mFotaStatusListenerQueue.contains(listener)) {
                mFotaStatusListenerQueue.add(listener);
            }
        }
        gLogger.d(TAG, "registerOTAStatusListener-end");
    }

    @Override
    public void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "unregisterOTAStatusListener-begin");
        synchronized (mFotaStatusListenerQueue) {
            if (mFotaStatusListenerQueue.contains(listener)) {
                mFotaStatusListenerQueue.remove(listener);
            }
        }
        gLogger.d(TAG, "unregisterOTAStatusListener-end");
    }

    @Override
    public void destroy() {
        gLogger.d(TAG, "destroy-begin");
        mLorvevelFotaMgrEx.destroy();
        gLogger.d(TAG, "destroy-end");
    }

    /**
     * Callbacks that turn manager events into the shared SDK flags and the listener notifications.
     */
    private LorvevelFotaExListener mLorvevelFotaExListener = new LorvevelFotaExListener() {
        @Override
        public void onProgressChanged(int role, int progress) {
            mCurrentProgress = progress;
            // In dual mode each earbud's 0–100 is squeezed into one half of the scale. For
            // example, a raw 60 before the partner finishes gives 30, and after
            // notifyPartnerTransferComplete gives 30 + 50 = 80.
            if (mIsMCSyncFOTA) {
                mCurrentProgress = progress / 2;
                if (mIsPartnerTransferComplete)
                    mCurrentProgress += 50;
            }
            int uiProgress;
            // Continuing the example, 80 is reported as 79 and a raw 100 in single mode as 99.
            // Values of 50 and below pass through unchanged, so 51 and 50 both show as 50.
            if (mCurrentProgress > 50) {
                uiProgress = mCurrentProgress - 1; // caps at 99; 100 is reported by onTransferCompleted
            } else {
                uiProgress = mCurrentProgress;
            }
            notifyFotaProgress(uiProgress);
        }

        @Override
        public void onTransferCompleted() {
            gLogger.d(TAG, "onTransferCompleted");
            notifyFotaProgress(100);
            // A finished transfer means the device must reboot. The running flag drops here, and
            // STATUS_SUCCEED only follows in onDeviceRebooted.
            LorvevelSDK.getInst().gIsFotaRunning = false;
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_REBOOT;
            notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
        }

        @Override
        public void onCompleted() {
            gLogger.d(TAG, "onCompleted");
        }

        @Override
        public void onFailed(int stageEnum, int errorEnum) {
            gLogger.d(TAG, "onFailed: stageEnum = " + stageEnum + ", errorEnum = " + errorEnum);
            LorvevelSDK.getInst().gIsRoleSwitching = false;
            LorvevelSDK.getInst().gIsFotaRunning = false;
            // Clearing both file paths means the next run uses the paths that startDataTransfer
            // passes in.
            mLorvevelFotaMgrEx.setFilePath(null, null);
            // The failure status is taken from errorEnum alone through FotaStatus.getEnum;
            // stageEnum only reaches the log.
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.getEnum(errorEnum);
            notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
        }

        @Override
        public void onRhoNotification(int status) {
            gLogger.d(TAG, "onRhoNotification");
            // A status of 0 marks a role switch as in progress; any other value clears the flag.
            LorvevelSDK.getInst().gIsRoleSwitching = (status == 0);
        }

        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            gLogger.d(TAG, "onAgentChannelReceived: isRightSide = " + isRightSide);
            mAgentIsRightSide = isRightSide;
        }

        @Override
        public void onDeviceRebooted() {
            gLogger.d(TAG, "onDeviceRebooted");
            LorvevelSDK.getInst().gIsRoleSwitching = false;
            LorvevelSDK.getInst().gIsFotaRunning = false;
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_SUCCEED;
            notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
        }
    };

    /**
     * Of these callbacks, only notifyPartnerTransferComplete and onVersionReceived act; the others
     * have empty bodies.
     */
    private LorvevelFotaListener mLorvevelFotaListener = new LorvevelFotaListener() {
        @Override
        public void notifyError(int stageEnum, int errorEnum, String errorMsg) {
        }

        @Override
        public void notifyStatus(String status) {
        }

        @Override
        public void notifyCompleted(String msg) {
        }

        @Override
        public void notifyInterrupted(String msg) {
        }

        @Override
        public void notifyPartnerTransferComplete() {
            mIsPartnerTransferComplete = true;
        }

        @Override
        public void notifyStateEnum(byte role, String state, int stateCode) {
        }

        @Override
        public void notifyBatterLevelLow() {

        }

        @Override
        public void onVersionReceived(byte role, String version) {
            // A version belongs to the left earbud when it comes from the agent and the agent is
            // on the left, or from the partner and the agent is on the right. Every other reply,
            // including other role ids, counts as right.
            if ((role == AgentPartnerEnum.AGENT.getId() && !mAgentIsRightSide) || (role == AgentPartnerEnum.PARTNER.getId() && mAgentIsRightSide)) {
                mLeftVersion = version;
            } else {
                mRightVersion = version;
            }
            // In single mode the first reply completes the request, with its version first and no
            // second version.
            if (!mIsMCSyncFOTA) {
                synchronized (mFlowLock) {
                    mFotaInfo = new FotaInfo(version, null);
                    gLogger.d(TAG, "notify FlowLock");
                    mFlowLock.notify();
                }
            } else {
                // In dual mode the waiter is woken only once both sides have answered. The version
                // on the agent's side is passed first: (right, left) when the agent is right,
                // otherwise (left, right).
                if (mLeftVersion != null && mRightVersion != null) {
                    synchronized (mFlowLock) {
                        if (mAgentIsRightSide) {
                            mFotaInfo = new FotaInfo(mRightVersion, mLeftVersion);
                        } else {
                            mFotaInfo = new FotaInfo(mLeftVersion, mRightVersion);
                        }
                        gLogger.d(TAG, "notify FlowLock");
                        mFlowLock.notify();
                    }
                }
            }
        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum actionEnum) {
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum actionEnum) {
        }

        @Override
        public void onProgressUpdated(String current_stage, int completed_stage_count, int total_stage_count, int completed_task_count, int total_task_count, int overall_progress) {
        }

        @Override
        public void onModelNameReceived(String model_name) {
        }

        @Override
        public void onBatteryStatusReceived(byte role, int batteryStatus) {
        }

        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
        }

        @Override
        public void onRhoNotification(int status) {
        }
    };

    /**
     * Calls the listener from startDataTransfer first and then each registered one, on the
     * caller's thread. A listener that is both passed in and registered is called twice.
     */
    private void notifyFotaStatus(FotaStatus status) {
        if (mLorvevelFOTAStatusListener != null) {
            mLorvevelFOTAStatusListener.onFotaStatusChanged(status);
        }
        synchronized (mFotaStatusListenerQueue) {
            for (LorvevelFOTAStatusListener tmp : mFotaStatusListenerQueue) {
                tmp.onFotaStatusChanged(status);
            }
        }
    }

    /**
     * Fans a progress value out in the same order as notifyFotaStatus. The queue's monitor is held
     * while callbacks run, so a listener registering or unregistering from another thread waits
     * until they finish.
     */
    private void notifyFotaProgress(int progress) {
        if (mLorvevelFOTAStatusListener != null) {
            mLorvevelFOTAStatusListener.onFotaProgressChanged(progress);
        }
        synchronized (mFotaStatusListenerQueue) {
            for (LorvevelFOTAStatusListener tmp : mFotaStatusListenerQueue) {
                tmp.onFotaProgressChanged(progress);
            }
        }
    }
}
