/*
 * Drives firmware and file-system updates of a single earbud or an earbud pair through
 * LorvevelFotaMgrEx1562, and turns the manager's callbacks into SDK-wide status values and a 0-100
 * overall progress. The query methods take mUnfairLocker, clear their result field under
 * mFlowLock, send a request and wait on mFlowLock for up to five seconds. The listener callbacks
 * build mFotaInfo or mRofsInfo and notify mFlowLock, so a reply that arrives within the wait is
 * what the caller gets back. startDataTransfer, stopDataTransfer and applyNewFirmware share the
 * same lock and write the run state into LorvevelSDK's global fields. mIsFileSystemNeedToUpgrade
 * is set only by onFileSystemTypeReceived, so that report must arrive before info queries and
 * transfers that depend on a file-system image.
 */
package com.lorvevel.sdk;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaListener;
import com.lorvevel.libfota1562.LorvevelFotaExListener1562;
import com.lorvevel.libfota1562.LorvevelFotaMgrEx1562;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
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
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.FotaStatus;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AB1562FotaControl implements LorvevelFOTAControl {
    /**
     * Also the key under which the constructor registers both listeners with the manager.
     */
    String TAG = AB1562FotaControl.class.getSimpleName();
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Serializes the public calls that drive the manager. Each call tries an immediate tryLock and
     * then a timed one, and releases the lock in finally only if this thread holds it, because
     * unlocking an unheld ReentrantLock throws IllegalMonitorStateException.
     */
    ReentrantLock mUnfairLocker = new ReentrantLock();
    /**
     * Milliseconds. The queries use it both for the lock wait and for the mFlowLock wait; start,
     * stop and apply double it to ten seconds for the lock wait.
     */
    private final int API_TIMEOUT = 5000;

    LorvevelDevice mLorvevelDevice;
    LorvevelLinker mLorvevelLinker;
    LorvevelConnector mLorvevelConnector;

    FotaInfo mFotaInfo;
    RofsInfo mRofsInfo;
    /**
     * Per-ear firmware versions from the latest info reply; the agent's channel setting decides
     * which of them is the left one.
     */
    String mLeftVersion, mRightVersion;
    /**
     * Per-ear file-system versions, cleared before each ROFS query and filled reply by reply until
     * both are known.
     */
    String mLeftFsVersion, mRightFsVersion;
    LorvevelFotaMgrEx1562 mLorvevelFotaMgrEx1562;

    private FotaSettings mFotaSettings;
    LorvevelFOTAStatusListener mLorvevelFOTAStatusListener;
    ConcurrentLinkedQueue<LorvevelFOTAStatusListener> mFotaStatusListenerQueue;
    /**
     * Set by onAgentChannelReceived; decides which ear's value goes first when results are built
     * and which version gets rewritten.
     */
    private boolean mAgentIsRightSide = false;
    /**
     * Last overall value sent to listeners, as computed by onProgressChanged, not the raw per-ear
     * value from the manager.
     */
    private int mCurrentProgress = 0;
    private boolean mIsPartnerTransferComplete = false;
    /**
     * True while the file-system image stage runs; in dual mode it moves progress into the 50-100
     * half.
     */
    private boolean mIsDoingFsUpdating = false;
    /**
     * Decides the reported flash size (2M or 4M), whether startDataTransfer looks for an image
     * file, and how dual progress is split.
     */
    private boolean mIsFileSystemNeedToUpgrade = false;
    /**
     * At transfer completion, a false value (with a file system to update and a foreground run)
     * makes the commit start automatically.
     */
    private boolean mIsReadyToUpdateFileSystem = true;
    /**
     * True for a dual (both ears) update, false for a single device; written by the request
     * methods and by startDataTransfer.
     */
    private boolean mIsMCSyncFOTA = true;
    /**
     * Monitor that a query thread waits on and a reply callback notifies; it also covers the
     * result fields across those two threads.
     */
    private Object mFlowLock = new Object();
    private FotaDualInfo mFotaDualInfo;
    private FotaSingleInfo mFotaSingleInfo;
    /**
     * BOTH makes a dual ROFS query wait until both ears have replied; AGENT or PARTNER lets the
     * first reply end it.
     */
    private AgentPartnerEnum mRofsQueryRole = AgentPartnerEnum.BOTH;

    /**
     * Picks a GATT link for BLE devices and an SPP link otherwise, both aimed at the device's
     * target address. It then builds the manager on that link and registers both callback
     * listeners, so every later reply reaches this object.
     */
    public AB1562FotaControl(LorvevelConnector connector) {
        mLorvevelConnector = connector;
        mLorvevelDevice = mLorvevelConnector.getDevice();
        mLorvevelLinker = mLorvevelConnector.getLorvevelLinker();
        mFotaStatusListenerQueue = new ConcurrentLinkedQueue<>();

        LinkParam linkParam = null;
        if(mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE){
            linkParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
        }else{
            linkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr());
        }

        mLorvevelFotaMgrEx1562 = new LorvevelFotaMgrEx1562(
                mLorvevelDevice.getTargetAddr(), mLorvevelLinker, linkParam);

        mLorvevelFotaMgrEx1562.addLorvevelFotaListener(TAG, mLorvevelFotaExListener1562);
        mLorvevelFotaMgrEx1562.addListener(TAG, mLorvevel1562FotaListener);
    }

    /**
     * Maps the role to a selector: MASTER and TWS_MASTER give AGENT, SLAVE and TWS_SLAVE give
     * PARTNER, any other role gives BOTH. Unlike requestROFSVersion it leaves mIsMCSyncFOTA as the
     * last call set it.
     */
    public RofsInfo getRofsVersion(DeviceRole targetRole){
        gLogger.d(TAG, "getRofsVersion-begin");
        try {
            // The first tryLock takes a free lock at once, and only when it is busy does the
            // second wait up to five seconds. If both fail, the block is skipped and mRofsInfo is
            // returned as it stands.
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)) {

                // The result is cleared and the request sent while holding mFlowLock, so a reply
                // callback cannot notify before this thread waits; wait releases the monitor until
                // it is notified or times out.
                synchronized(mFlowLock){
                    mRofsInfo = null;
                    AgentPartnerEnum role;
                    switch(targetRole){
                        case MASTER:
                        case TWS_MASTER:
                            role = AgentPartnerEnum.AGENT;
                            break;
                        case SLAVE:
                        case TWS_SLAVE:
                            role = AgentPartnerEnum.PARTNER;
                            break;
                        default:
                            role = AgentPartnerEnum.BOTH;
                            break;
                    }
                    mLeftFsVersion = null;
                    mRightFsVersion = null;
                    mRofsQueryRole = role;
                    // In dual mode, the reply callback wakes this wait only after every queried
                    // side has replied. In single mode, the first reply wakes it.
                    mLorvevelFotaMgrEx1562.getRofsVersion(role);
                    gLogger.d(TAG, "FlowLock with timeout "+API_TIMEOUT/1000+"s");
                    // A timeout is not treated as an error: the method then returns whatever
                    // mRofsInfo holds, which is null if no reply set it.
                    mFlowLock.wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        }finally {
            if (mUnfairLocker.isHeldByCurrentThread()) mUnfairLocker.unlock();
        }
        gLogger.d(TAG, "getRofsVersion-end");
        return mRofsInfo;
    }

    public LorvevelFotaMgrEx1562 getLorvevelFotaMgrEx1562(){
        return mLorvevelFotaMgrEx1562;
    }

    @Override
    public LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }

    @Override
    public FotaStatus getOTAStatus() {
        // The status lives on the SDK singleton, so every part of the SDK reads and can overwrite
        // the same value.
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
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)) {
                synchronized(mFlowLock) {
                    mFotaInfo = null;
                    mLeftVersion = null;
                    mRightVersion = null;
                    if(!mIsMCSyncFOTA) {
                        mLorvevelFotaMgrEx1562.querySingleFotaInfo();
                    }else{
                        mLorvevelFotaMgrEx1562.queryDualFotaInfo();
                    }
                    gLogger.d(TAG, "FlowLock with timeout "+API_TIMEOUT/1000+"s");
                    // A dual reply missing either ear's version never notifies, so this wait then
                    // runs the full five seconds and null comes back.
                    mFlowLock.wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        }finally {
            if (mUnfairLocker.isHeldByCurrentThread()) mUnfairLocker.unlock();
        }
        gLogger.d(TAG, "requestDFUInfo-end");
        return mFotaInfo;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget){
        switch (fotaTarget){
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
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTarget){
        gLogger.d(TAG, "requestROFSVersion-begin");
        switch (fotaTarget){
            case Single:
                mIsMCSyncFOTA = false;
                break;
            default:
                mIsMCSyncFOTA = true;
                break;
        }
        try {
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)) {
                synchronized(mFlowLock) {
                    mRofsInfo = null;
                    mRofsQueryRole = AgentPartnerEnum.BOTH;
                    mLeftFsVersion = null;
                    mRightFsVersion = null;
                    if(!mIsMCSyncFOTA) {
                        mLorvevelFotaMgrEx1562.getRofsVersion(AgentPartnerEnum.AGENT);
                    }else{
                        mLorvevelFotaMgrEx1562.getRofsVersion(AgentPartnerEnum.BOTH);
                    }
                    gLogger.d(TAG, "FlowLock with timeout "+API_TIMEOUT/1000+"s");
                    mFlowLock.wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        }finally {
            if (mUnfairLocker.isHeldByCurrentThread()) mUnfairLocker.unlock();
        }
        gLogger.d(TAG, "requestROFSVersion-end");
        return mRofsInfo;
    }

    @Override
    public void preTransferInit() {

    }

    @Override
    public boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "startDataTransfer-begin");
        gLogger.d(TAG, "isBackgroundFOTA= " + fotaSettings.isBackgroundFOTA());
        gLogger.d(TAG, "BatteryLevelThrd= " + fotaSettings.getBatteryLevelThrd());
        gLogger.d(TAG, "mIsFileSystemNeedToUpgrade= " + mIsFileSystemNeedToUpgrade);
        try {
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT*2, TimeUnit.MILLISECONDS)) {
                // UNKNOWN marks a start in progress; the catch turns it into EXCEPTION only when
                // no more specific status was set before the failure.
                LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_UNKNOWN;
                LorvevelSDK.getInst().gIsRoleSwitching = false;
                mIsPartnerTransferComplete = false;
                mFotaSettings = fotaSettings;
                mLorvevelFOTAStatusListener = listener;

                String leftFileSystemImgFilePath = null;
                if (mIsFileSystemNeedToUpgrade) {
                    // The image must sit beside the left package under the same path with
                    // FotaPackage replaced by FileSystemImage, e.g. /d/FotaPackage_L.bin gives
                    // /d/FileSystemImage_L.bin. replace changes every occurrence, directory names
                    // included.
                    leftFileSystemImgFilePath = mFotaSettings.getLeftBinFilePath().replace("FotaPackage", "FileSystemImage");
                    File tmpFile = new File(leftFileSystemImgFilePath);
                    if (!tmpFile.exists()) {
                        // Set before the throw so the catch keeps this status rather than
                        // EXCEPTION.
                        LorvevelSDK.getInst().gFotaStatus = FotaStatus.FOTA_BIN_FILE_NOT_FOUND;
                        throw new Exception("Cannot find the File System img file: " + leftFileSystemImgFilePath);
                    }
                }
                // Cleared so a Typical run starts in the firmware half of the progress split;
                // SpecialUpgrade sets it again just below.
                mIsDoingFsUpdating = false;

                switch(mFotaSettings.getFotaType()){
                    case Typical:
                        // Single passes the left package and the image; dual passes the right
                        // package first, then the left one.
                        if(fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Single){
                            mLorvevelFotaMgrEx1562.setFilePath(
                                    mFotaSettings.getLeftBinFilePath(),
                                    leftFileSystemImgFilePath
                            );
                        }else{
                            mLorvevelFotaMgrEx1562.setFilePath(
                                    mFotaSettings.getRightBinFilePath(),
                                    mFotaSettings.getLeftBinFilePath(),
                                    leftFileSystemImgFilePath
                            );
                        }
                        break;
                    case SpecialUpgrade:
                        // SpecialUpgrade sends only the file-system image, so dual progress starts
                        // directly in the file-system half.
                        mIsDoingFsUpdating = true;
                        mLorvevelFotaMgrEx1562.setFilePath(
                                null,
                                null,
                                leftFileSystemImgFilePath
                        );
                        break;
                }

                LinkParam linkParam = null;
                if(mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE){
                    // For BLE, the link also asks Android for high connection priority during the
                    // transfer.
                    linkParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
                    ((GattLinkParam)linkParam).setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }else{
                    linkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr());
                }

                // Only Dual counts as dual here, while the request methods treat every non-Single
                // target as dual.
                mIsMCSyncFOTA = (fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual) ? true : false;
                // Passes the settings' battery threshold and background flag together with the
                // dual flag just computed.
                mLorvevelFotaMgrEx1562.start(linkParam,
                        mFotaSettings.getBatteryLevelThrd(),
                        mFotaSettings.isBackgroundFOTA(),
                        mIsMCSyncFOTA,
                        true);

                // Reached only if nothing above threw; the return value and the completion
                // callback both read gIsFotaRunning.
                LorvevelSDK.getInst().gIsFotaRunning = true;
                LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_STARTED;
            }
        }catch(Exception e){
            gLogger.e(e);
            if(LorvevelSDK.getInst().gFotaStatus == FotaStatus.STATUS_UNKNOWN ) {
                LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
            }
        }finally {
            if (mUnfairLocker.isHeldByCurrentThread()) mUnfairLocker.unlock();
        }
        gLogger.d(TAG, "startDataTransfer-end");
        // Posting to the main looper delivers the report on the UI thread. The status is read when
        // the runnable runs, not when it is posted, so a callback in between can change what gets
        // reported.
        Handler handler = new Handler(mLorvevelConnector.getLorvevelLinker().getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
            }
        });
        // Returns the global running flag as it stands after the attempt.
        return LorvevelSDK.getInst().gIsFotaRunning;
    }

    @Override
    public boolean stopDataTransfer() {
        gLogger.d(TAG, "stopDataTransfer-begin");
        boolean ret = false;
        synchronized(mFlowLock){
            gLogger.d(TAG, "notify FlowLock");
            mFlowLock.notify();
        }
        try {
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT*2, TimeUnit.MILLISECONDS)) {
                mLorvevelFotaMgrEx1562.cancel();
                // True means cancel was issued, not that the device has stopped; the outcome comes
                // back through the callbacks.
                ret = true;
            }
        }catch(Exception e){
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        }finally {
            if (mUnfairLocker.isHeldByCurrentThread()) mUnfairLocker.unlock();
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
            if (mUnfairLocker.tryLock() || mUnfairLocker.tryLock(API_TIMEOUT*2, TimeUnit.MILLISECONDS)) {
                LorvevelSDK.getInst().gIsFotaRunning = true;
                LorvevelSDK.getInst().gIsRoleSwitching = false;
                mLorvevelFotaMgrEx1562.startCommitProcess(batteryLevelThrd);
                ret = true;
            }
        }catch(Exception e){
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        }finally {
            if (mUnfairLocker.isHeldByCurrentThread()) mUnfairLocker.unlock();
        }
        gLogger.d(TAG, "applyNewFirmware-end");
        // Returns false when the lock was not obtained or the commit threw.
        return ret;
    }

    @Override
    public void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "registerOTAStatusListener-begin");
        synchronized (mFotaStatusListenerQueue) {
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
    public void destroy(){
        gLogger.d(TAG, "destroy-begin");
        mLorvevelFotaMgrEx1562.destroy();
        gLogger.d(TAG, "destroy-end");
    }

    /**
     * Receives transfer events from the manager and turns them into SDK status values and overall
     * progress.
     */
    private LorvevelFotaExListener1562 mLorvevelFotaExListener1562 = new LorvevelFotaExListener1562() {
        @Override
        public void onProgressChanged(int role, int progress) {
            gLogger.d(TAG, "onProgressChanged: role= "+role+", progress= " + progress);
            // 0 and 100 are dropped so that completion events set the ends of the bar, and nothing
            // is reported before a transfer has settings.
            if(progress==0 || progress==100 || mFotaSettings == null){
                gLogger.d(TAG, "skip this progress update!");
                return;
            }

            // In a background run a raw 50 is dropped as well.
            if(mFotaSettings != null && mFotaSettings.isBackgroundFOTA() && progress==50){
                return;
            }

            // In single mode the raw value is passed through unchanged.
            if(!mIsMCSyncFOTA){
                mCurrentProgress = progress;
                notifyFotaProgress(mCurrentProgress);
                return;
            }

            if (mIsFileSystemNeedToUpgrade) {
                // overall progress is shared between the firmware and the file system stages
                if(mIsDoingFsUpdating) {
                    // The file-system stage fills 50-100. Partner 50 gives 75 and partner 80 gives
                    // 75+(80-50)/2 = 90; agent 50 gives 50 and agent 80 gives 65. Integer division
                    // drops halves, so 51 adds 0.
                    if(role == AgentPartnerEnum.PARTNER.getId()){
                        if(progress==50)
                            mCurrentProgress = 75;
                        else
                            mCurrentProgress = 75 + ((progress - 50)/2);
                    }else {
                        if(progress==50)
                            mCurrentProgress = progress;
                        else
                            mCurrentProgress = 50 + ((progress - 50)/2);
                    }
                } else {
                    // The firmware stage fills 0-50: agent 40 gives 20, partner 40 gives 20+25 =
                    // 45. Once the value is exactly 50 (partner at 50) it stays there until the
                    // file-system stage begins.
                    if(mCurrentProgress != 50){
                        mCurrentProgress = progress/2;
                        if(role == AgentPartnerEnum.PARTNER.getId()){
                            mCurrentProgress += 25;
                        }
                    }
                }
            } else {
                // Without a file system, agent 60 gives 30 and partner 60 gives 30+50 = 80, so the
                // agent covers 0-49 and the partner 50-99.
                mCurrentProgress = (progress/2);
                if(role == AgentPartnerEnum.PARTNER.getId()){
                    mCurrentProgress += 50;
                }
            }
            notifyFotaProgress(mCurrentProgress);
        }

        @Override
        public void onTransferCompleted() {
            gLogger.d(TAG, "onTransferCompleted");
            // Ignored unless a transfer was started and is still marked running.
            if (mFotaSettings == null || !LorvevelSDK.getInst().gIsFotaRunning) {
                return;
            }

            // With a file system to update, 100 is sent only when the agent state (single) equals
            // "02 22" or both states (dual) equal "03 22"; any other state ends the firmware half
            // at 50.
            if (mIsFileSystemNeedToUpgrade) {
                if (!mIsMCSyncFOTA) {
                    if (mFotaSingleInfo.agentFotaState.equals("02 22")) {
                        notifyFotaProgress(100);
                    } else {
                        notifyFotaProgress(50);
                    }
                } else if(mFotaDualInfo.agentFotaState.equals("03 22") && mFotaDualInfo.partnerFotaState.equals("03 22")){
                    notifyFotaProgress(100);
                } else {
                    notifyFotaProgress(50);
                }
            } else {
                notifyFotaProgress(100);
            }

            // A foreground run whose file system is not yet ready chains the commit on a new
            // thread. The thread reports AUTO_REBOOT, waits one second, calls applyNewFirmware and
            // then marks the file-system stage, so this callback never waits on the API lock.
            if (mIsFileSystemNeedToUpgrade && !mIsReadyToUpdateFileSystem && !mFotaSettings.isBackgroundFOTA()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LorvevelSDK.getInst().gIsRoleSwitching = false;
                            LorvevelSDK.getInst().gIsFotaRunning = false;
                            LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_AUTO_REBOOT;
                            notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
                            Thread.sleep(1000);
                            AB1562FotaControl.this.applyNewFirmware(mFotaSettings.getBatteryLevelThrd());
                            mIsDoingFsUpdating = true;
                        }catch(Exception e){
                            AB1562FotaControl.this.gLogger.e(e);
                        }
                    }
                }).start();
            } else {
                // Every other case ends the run here and reports STATUS_REBOOT.
                LorvevelSDK.getInst().gIsFotaRunning = false;
                LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_REBOOT;
                notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
            }
        }

        @Override
        public void onCompleted() {
            gLogger.d(TAG, "onCompleted");
        }

        @Override
        public void onFailed(int stageEnum, int errorEnum) {
            // Clears the run flags and the manager's file paths, then converts the manager's error
            // number into a FotaStatus through getEnum.
            gLogger.d(TAG, "onFailed: stageEnum = "+stageEnum+", errorEnum = "+errorEnum);
            LorvevelSDK.getInst().gIsRoleSwitching = false;
            LorvevelSDK.getInst().gIsFotaRunning = false;
            mLorvevelFotaMgrEx1562.setFilePath(null, null);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.getEnum(errorEnum);
            notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
        }

        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            // The agent's ear side; later used to order left and right in results and to choose
            // which version gets its first field rewritten.
            gLogger.d(TAG, "onAgentChannelReceived: isRightSide = "+isRightSide);
            mAgentIsRightSide = isRightSide;
        }

        @Override
        public void onDeviceRebooted() {
            // Clears both run flags before reporting success.
            gLogger.d(TAG, "onDeviceRebooted");
            LorvevelSDK.getInst().gIsRoleSwitching = false;
            LorvevelSDK.getInst().gIsFotaRunning = false;
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_SUCCEED;
            notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
        }
    };

    private Lorvevel1562FotaListener mLorvevel1562FotaListener = new Lorvevel1562FotaListener() {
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
        public void onProgressUpdated(String currentStage, int completedStageCount, int totalStageCount,
                                      int completedTaskCount, int totalTaskCount) {

        }

        @Override
        public void onBatteryStatusReceived(byte role, int batteryStatus) {

        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum fotaDualActionEnum) {
            // RestoreNewFileSystem marks the file system ready, which makes the next transfer
            // completion take the STATUS_REBOOT path instead of starting the commit automatically.
            gLogger.d(TAG, "onAvailableDualActionUpdated: "+fotaDualActionEnum);
            if(fotaDualActionEnum == FotaDualActionEnum.RestoreNewFileSystem){
                mIsReadyToUpdateFileSystem = true;
                LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
                notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
            }
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum fotaSingleActionEnum) {
            // Same handling as the dual case, for a single device.
            gLogger.d(TAG, "onAvailableSingleActionUpdated: "+fotaSingleActionEnum);
            if(fotaSingleActionEnum == FotaSingleActionEnum.RestoreNewFileSystem){
                mIsReadyToUpdateFileSystem = true;
                LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_READY_TO_UPDATE_FILESYSTEM;
                notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
            }
        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo fotaDualInfo) {
            // With agentAudioChannelSetting 2 the agent's version is stored as the right one; with
            // any other setting it is stored as the left one.
            mFotaDualInfo = fotaDualInfo;
            if(mFotaDualInfo.agentAudioChannelSetting == 2){
                mRightVersion = mFotaDualInfo.agentVersion;
                mLeftVersion = mFotaDualInfo.partnerVersion;
            }else{
                mRightVersion = mFotaDualInfo.partnerVersion;
                mLeftVersion = mFotaDualInfo.agentVersion;
            }
            // A missing version ends the callback without notifying, so the waiting query runs
            // into its timeout.
            if(mLeftVersion == null || mRightVersion == null){
                return;
            }
            gLogger.d(TAG, "mLeftVersion="+mLeftVersion);
            gLogger.d(TAG, "mRightVersion="+mRightVersion);
            gLogger.d(TAG, "agentFotaState="+mFotaDualInfo.agentFotaState);
            gLogger.d(TAG, "partnerFotaState="+mFotaDualInfo.partnerFotaState);
            gLogger.d(TAG, "FotaStatus="+LorvevelSDK.getInst().getFotaStatus());

            FotaInfo.FlashSizeEnum mFlashSize;

            if (mIsFileSystemNeedToUpgrade) {
                mFlashSize = FotaInfo.FlashSizeEnum.FLASH_2M;
                // Both ears in "01 01", or both in "03 22", marks the file system ready and sets
                // the first dotted field of the agent side's version to 0, e.g. 3.1.5 becomes
                // 0.1.5. Any other pair of states clears the flag.
                if ((mFotaDualInfo.agentFotaState.equals("01 01") &&
                        mFotaDualInfo.partnerFotaState.equals("01 01")) ||
                    (mFotaDualInfo.agentFotaState.equals("03 22") &&
                        mFotaDualInfo.partnerFotaState.equals("03 22"))) {
                    mIsReadyToUpdateFileSystem = true;
                    try {
                        // The side comes from mAgentIsRightSide, not from the channel setting used
                        // above. If anything throws, only the local copy is lost and the stored
                        // versions stay as they were.
                        String version = mAgentIsRightSide ? mRightVersion : mLeftVersion;
                        String split[] = version.split("\\.");
                        split[0] = "0";
                        version = "";
                        for(int i=0; i<split.length; i++){
                            version += split[i];
                            if(i != split.length-1){
                                version += ".";
                            }
                        }
                        if(mAgentIsRightSide){
                            mRightVersion = version;
                        }else {
                            mLeftVersion = version;
                        }
                    }catch (Exception e){
                        gLogger.e(e);
                    }
                }else {
                    mIsReadyToUpdateFileSystem = false;
                }

            } else { // no need filesystem
                // With no file system to update the device is reported as 4M flash; with one it is
                // reported as 2M.
                mFlashSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                mIsReadyToUpdateFileSystem = false;
            }

            // The result is built and notify is sent under mFlowLock, so the waiting
            // requestDFUInfo wakes only after a complete object is in place. The agent ear's
            // version is passed first.
            synchronized(mFlowLock){
                if(mAgentIsRightSide){
                    mFotaInfo = new FotaInfo(
                            mRightVersion,
                            mLeftVersion,
                            mFlashSize,
                            mIsReadyToUpdateFileSystem);
                }else {
                    mFotaInfo = new FotaInfo(
                            mLeftVersion,
                            mRightVersion,
                            mFlashSize,
                            mIsReadyToUpdateFileSystem);
                }
                gLogger.d(TAG, "notify FlowLock");
                mFlowLock.notify();
            }
        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo fotaSingleInfo) {
            // In single mode only the agent is reported; its version is stored as the left one,
            // and FotaInfo gets null for the other ear.
            mFotaSingleInfo = fotaSingleInfo;
            mLeftVersion = mFotaSingleInfo.agentVersion;

            if(mLeftVersion == null){
                gLogger.d(TAG, "mLeftVersion is null");
                return;
            }

            gLogger.d(TAG, "mLeftVersion="+mLeftVersion);
            gLogger.d(TAG, "agentFotaState="+mFotaSingleInfo.agentFotaState);
            gLogger.d(TAG, "FotaStatus="+LorvevelSDK.getInst().getFotaStatus());

            FotaInfo.FlashSizeEnum mFlashSize;

            if (mIsFileSystemNeedToUpgrade) {
                mFlashSize = FotaInfo.FlashSizeEnum.FLASH_2M;
                // Agent state "01 01" or "02 22" marks the file system ready and zeroes the first
                // dotted field of the version, as in the dual case; any other state clears the
                // flag.
                if (mFotaSingleInfo.agentFotaState.equals("01 01") ||
                    mFotaSingleInfo.agentFotaState.equals("02 22")) {
                    mIsReadyToUpdateFileSystem = true;
                    try {
                        String version = mLeftVersion;
                        String split[] = version.split("\\.");
                        split[0] = "0";
                        version = "";
                        for(int i=0; i<split.length; i++){
                            version += split[i];
                            if(i != split.length-1){
                                version += ".";
                            }
                        }
                        mLeftVersion = version;
                    }catch (Exception e){
                        gLogger.e(e);
                    }
                }else {
                    mIsReadyToUpdateFileSystem = false;
                }

            } else { // no need filesystem
                mFlashSize = FotaInfo.FlashSizeEnum.FLASH_4M;
                mIsReadyToUpdateFileSystem = false;
            }

            synchronized(mFlowLock){
                mFotaInfo = new FotaInfo(
                        mLeftVersion,
                        null,
                        mFlashSize,
                        mIsReadyToUpdateFileSystem);
                gLogger.d(TAG, "notify FlowLock");
                mFlowLock.notify();
            }
        }

        @Override
        public void onFileSystemTypeReceived(boolean isNeedToUpgrade) {
            gLogger.d(TAG, "onFileSystemTypeReceived: "+isNeedToUpgrade);
            // Only recorded here; it takes effect at the next info reply and at the next
            // startDataTransfer.
            mIsFileSystemNeedToUpgrade = isNeedToUpgrade;
        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum agentPartnerEnum, String version){
            gLogger.d(TAG, "onFileSystemVersionReceived: role= "+agentPartnerEnum+", version= "+version);

            if(mIsMCSyncFOTA) {
                // Uses mFotaDualInfo from an earlier dual info query, or the agent channel report
                // when none has arrived. The version goes to the
                // left when exactly one of these holds: the agent is on channel 2, or this report
                // is from the agent. So with setting 2, the agent's version goes to the right and
                // the partner's to the left.
                if ((mFotaDualInfo != null ? mFotaDualInfo.agentAudioChannelSetting == 2 : mAgentIsRightSide) ^ (agentPartnerEnum == AgentPartnerEnum.AGENT)) {
                    mLeftFsVersion = version;
                } else {
                    mRightFsVersion = version;
                }
            }

            // Single mode builds the result from this one reply, with null for the other ear, and
            // wakes the waiting query at once.
            if(!mIsMCSyncFOTA){
                synchronized(mFlowLock){
                    mRofsInfo = new RofsInfo(
                            version,
                            null);
                    gLogger.d(TAG, "notify FlowLock");
                    mFlowLock.notify();
                }
            }
            else if((mLeftFsVersion != null && mRightFsVersion != null) || mRofsQueryRole != AgentPartnerEnum.BOTH){
                synchronized(mFlowLock){
                    if(mAgentIsRightSide){
                        mRofsInfo = new RofsInfo(
                                mRightFsVersion,
                                mLeftFsVersion
                        );
                    }else {
                        mRofsInfo = new RofsInfo(
                                mLeftFsVersion,
                                mRightFsVersion
                        );
                    }
                    gLogger.d(TAG, "notify FlowLock");
                    mFlowLock.notify();
                }
            }
        }
    };

    /**
     * Calls the current transfer's listener first, then each registered one, so a listener that is
     * both gets every status twice. It runs on the calling thread: the main thread after
     * startDataTransfer, otherwise the thread that delivered the callback or the commit thread.
     */
    private void notifyFotaStatus(final FotaStatus status){
        if(mLorvevelFOTAStatusListener != null) {
            mLorvevelFOTAStatusListener.onFotaStatusChanged(status);
        }
        synchronized(mFotaStatusListenerQueue) {
            for (LorvevelFOTAStatusListener tmp : mFotaStatusListenerQueue) {
                tmp.onFotaStatusChanged(status);
            }
        }
    }

    /**
     * Same fan-out as notifyFotaStatus, for progress values; it also logs each value sent.
     */
    private void notifyFotaProgress(final int progress){
        gLogger.d(TAG, "notifyFotaProgress: progress= "+progress);
        if(mLorvevelFOTAStatusListener != null) {
            mLorvevelFOTAStatusListener.onFotaProgressChanged(progress);
        }
        synchronized(mFotaStatusListenerQueue) {
            for (LorvevelFOTAStatusListener tmp : mFotaStatusListenerQueue) {
                tmp.onFotaProgressChanged(progress);
            }
        }
    }


}
