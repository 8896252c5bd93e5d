/*
 * Adapts a chip-specific firmware-over-the-air manager (LorvevelFotaMgr1568) to the SDK's FOTA
 * control interface. The constructor picks a BLE GATT or SPP link for the device address and
 * creates the manager with two callback listeners registered. requestDFUInfo asks for firmware
 * versions and blocks on mFlowLock until onVersionReceived fills mFotaInfo or the wait times out.
 * Every public call that drives the manager first tries to take mUnfairLocker. Progress and status
 * from the manager's callbacks go to the listener passed to startDataTransfer and to every
 * registered listener, while the running, role-switching and status flags live on the LorvevelSDK
 * singleton.
 */
package com.lorvevel.sdk;

import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelFotaListener;
import com.lorvevel.libfota1568.fota.LorvevelFotaMgr1568;
import com.lorvevel.libfota1568.fota.OnLorvevelFotaStatusClientAppListener;
import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.SingleActionEnum;
import com.lorvevel.libfota1568.fota.fotaInfo.DualFotaInfo;
import com.lorvevel.libfota1568.fota.fotaInfo.SingleFotaInfo;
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
 * Runs firmware update for this chip through LorvevelFotaMgr1568. The version request, start, stop
 * and commit calls are kept apart by mUnfairLocker.
 */
public class AB1568FotaControl implements LorvevelFOTAControl{
    protected String TAG = AB1568FotaControl.class.getSimpleName();
    /**
     * Value is in milliseconds. requestDFUInfo waits this long both for the lock and for the
     * version reply; startDataTransfer, stopDataTransfer and applyNewFirmware wait twice as long,
     * 10 s, for the lock.
     */
    private final int API_TIMEOUT = 5000;//5s

    //For LorvevelSDK
    LorvevelConnector mLorvevelConnector;
    LorvevelDevice mLorvevelDevice;
    /**
     * Set by onAgentChannelReceived and used to map agent and partner version reports to left and
     * right. Until that callback fires it stays false, so the agent is treated as the left side.
     */
    private boolean mAgentIsRightSide = false;

    //For control UI
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    /**
     * Holds the last progress value computed in onProgressChanged, which is scaled in dual mode.
     * It is not reset between transfers.
     */
    private int mCurrentProgress = 0;
    /**
     * Guarded by synchronizing on the queue itself, so registration and the notify loops never
     * interleave.
     */
    ConcurrentLinkedQueue<LorvevelFOTAStatusListener> mFotaStatusListenerQueue;

    //For Mgr
    protected LinkParam mLinkParam;
    LorvevelLinker mLorvevelLinker;
    LorvevelFotaMgr1568 mLorvevelFotaMgr1568;
    public LorvevelFotaMgr1568 getLorvevelFotaMgr1568(){
        return mLorvevelFotaMgr1568;
    }

    //For check locking
    ReentrantLock mUnfairLocker;
    /**
     * True selects the TWS version query, halved progress and the dual flag passed to start.
     * requestDFUInfo(target) and startDataTransfer overwrite it.
     */
    protected boolean mIsMCSyncFOTA = true;//Otherwise: it is single MP

    //For Fota Listener
    LorvevelFOTAStatusListener mLorvevelFOTAStatusListener;

    //About FW Version
    //return FW version, be responsible for the success of the method requestDFUInfo
    FotaInfo mFotaInfo;
    /**
     * Filled per side by onVersionReceived. requestDFUInfo resets both to null so that a dual
     * request waits for two fresh reports.
     */
    String mLeftVersion, mRightVersion;
    /**
     * requestDFUInfo waits on this monitor. onVersionReceived and stopDataTransfer notify it.
     */
    private Object mFlowLock = new Object();

    /**
     * The connector must already hold a device and a linker. A BLE-preferred device gets a GATT
     * link parameter, and any other protocol gets SPP.
     */
    public AB1568FotaControl(LorvevelConnector connector){
        //Inits
        mUnfairLocker = new ReentrantLock();
        mLorvevelConnector = connector;
        mLorvevelDevice = mLorvevelConnector.getDevice();
        mLorvevelLinker = mLorvevelConnector.getLorvevelLinker();
        mFotaStatusListenerQueue = new ConcurrentLinkedQueue<>();

        if(mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE){
            GattLinkParam gattParam = new GattLinkParam(mLorvevelDevice.getTargetAddr());
            gattParam.setConnectionPriority(1);
            mLinkParam = gattParam;
        }else{
            mLinkParam = new SppLinkParam(mLorvevelDevice.getTargetAddr());
        }

        //Create Fota Mgr
        doMgrInit();
    }

    protected void doMgrInit(){
        //Create FotaMgr
        mLorvevelFotaMgr1568= new LorvevelFotaMgr1568(mLorvevelLinker, mLinkParam);
        // The address is set again in doMgrStartFOTA before every start.
        mLorvevelFotaMgr1568.setBdAdress(mLorvevelDevice.getTargetAddr());

        //Register listeners
        mLorvevelFotaMgr1568.registerLorvevelOtaListener(mLorvevelFotaListener);
        mLorvevelFotaMgr1568.registerListener(mOnLorvevelFotaStatusClientAppListener);
    }

    protected LorvevelFotaListener mLorvevelFotaListener = new LorvevelFotaListener(){
        @Override
        public void onProgressChanged(int progress, AgentPartnerEnum role) {
            // Dual mode gives each side half the bar. Agent 60 becomes 30, and partner 60 becomes
            // 30 + 50 = 80, which is reported as 79. Single mode passes the value through, so 100
            // is reported as 99.
            mCurrentProgress = progress;
            if(mIsMCSyncFOTA){
                mCurrentProgress = progress / 2;
                if(role == AgentPartnerEnum.PARTNER){
                    mCurrentProgress = mCurrentProgress + 50;
                }
            }
            // Reported progress stays below 100 until onTransferCompleted
            notifyFotaProgress( (mCurrentProgress>50)? (mCurrentProgress-1):mCurrentProgress );
        }

        @Override
        public void onTransferStartNotification() {
        }

        @Override
        public void onTransferCompleted() {
            gLogger.d(TAG, "onTransferCompleted");
            // Only this callback reports exactly 100. It then marks the transfer finished and
            // moves the status to reboot.
            notifyFotaProgress(100);
            LorvevelSDK.getInst().gIsFotaRunning = false;
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_REBOOT;
            notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
        }

        @Override
        public void onCompleted() {
            gLogger.d(TAG, "onCompleted");
        }

        @Override
        public void onFailed(LorvevelFotaErrorEnum errorEnum) {
            gLogger.d(TAG, "onFailed: errorEnum = " + errorEnum);
            // A failure clears both global flags and the manager's file path, so a later start
            // must supply settings again.
            LorvevelSDK.getInst().gIsRoleSwitching = false;
            LorvevelSDK.getInst().gIsFotaRunning = false;
            doMgrSetFilePath(null);

            // The status is looked up by the error enum's ordinal, so the order of the two enums
            // decides which status listeners see.
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.getEnum(errorEnum.ordinal());
            notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
        }

        @Override
        public void onRhoNotification() {
            gLogger.d(TAG, "onRhoNotification");
            // This flag is cleared again by onFailed, onDeviceRebooted, startDataTransfer and
            // applyNewFirmware.
            LorvevelSDK.getInst().gIsRoleSwitching = true;
        }

        @Override
        public void onRhoCompleted() {
            gLogger.d(TAG, "onRhoCompleted");
        }

        @Override
        public void onDeviceRebooted() {
            gLogger.d(TAG, "onDeviceRebooted");
            LorvevelSDK.getInst().gIsRoleSwitching = false;
            LorvevelSDK.getInst().gIsFotaRunning = false;
            // Reaching this callback is what reports overall success to listeners.
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_SUCCEED;
            notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
        }
    };

    /**
     * Only onVersionReceived and onAgentChannelReceived do anything. Every other callback here has
     * an empty body.
     */
    protected OnLorvevelFotaStatusClientAppListener mOnLorvevelFotaStatusClientAppListener = new OnLorvevelFotaStatusClientAppListener(){

        @Override
        public void notifyStatus(String s) {

        }

        @Override
        public void notifyError(String s) {

        }

        @Override
        public void notifyCompleted(String s) {

        }

        @Override
        public void notifyInterrupted(String s) {

        }

        @Override
        public void notifyStateEnum(byte b, String s, int i) {

        }

        @Override
        public void notifyBatterLevelLow() {

        }

        @Override
        public void notifyClientExistence(boolean b) {

        }

        @Override
        public void onBatteryStatusReceived(byte b, int i) {

        }


        @Override
        public void onTransmitIntervalUpdated(byte b, short i) {

        }

        @Override
        public void onVersionReceived(byte role, String ver) {
            // The agent is the left side unless it reported being the right side. Example: with
            // mAgentIsRightSide true, an AGENT report goes to mRightVersion and a PARTNER report
            // goes to mLeftVersion.
            if( (role == AgentPartnerEnum.AGENT.getId() && !mAgentIsRightSide) ||
                    (role == AgentPartnerEnum.PARTNER.getId() && mAgentIsRightSide) ){
                mLeftVersion = ver;
            }else{
                mRightVersion = ver;
            }

            // In single mode the first report completes the request. The second FotaInfo field is
            // null, and the waiter is woken at once.
            if(!mIsMCSyncFOTA){
                synchronized (mFlowLock){
                    mFotaInfo = new FotaInfo(ver,null);
                    gLogger.d(TAG, "notify FlowLock");
                    mFlowLock.notify();
                }
            }else{
                // In dual mode the waiter is woken only once both sides have reported. A lone
                // report leaves requestDFUInfo to time out with null.
                if(mLeftVersion==null || mRightVersion==null){
                    return;
                }else{//both version report success
                    synchronized (mFlowLock){
                        // In both branches the agent's version is the first FotaInfo argument.
                        if(mAgentIsRightSide){
                            mFotaInfo = new FotaInfo(mRightVersion, mLeftVersion);
                        }else{
                            mFotaInfo = new FotaInfo(mLeftVersion, mRightVersion);
                        }
                        gLogger.d(TAG, "notify FlowLock");
                        mFlowLock.notify();
                    }
                }
            }
        }

        @Override
        public void onRHO() {

        }

        @Override
        public void onFotaComplete() {

        }

        @Override
        public void onProgressUpdated(String currentStage, int stageProgress, int totalStage, int taskProgress, int totalTask) {

        }
        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            gLogger.d(TAG, "onAgentChannelReceived: isRightSide = " + isRightSide);
            mAgentIsRightSide = isRightSide;
        }

        @Override
        public void onAvailableDualActionUpdated(DualActionEnum dualActionEnum) {

        }

        @Override
        public void onDualFotaInfoUpdated(DualFotaInfo dualFotaInfo) {

        }

        @Override
        public void onAvailableSingleActionUpdated(SingleActionEnum singleActionEnum) {

        }

        @Override
        public void onSingleFotaInfoUpdated(SingleFotaInfo singleFotaInfo) {

        }
    };

    @Override
    public LorvevelDevice getDevice() {
        return mLorvevelDevice;
    }

    @Override
    public FotaStatus getOTAStatus() {
        // The status is global to the SDK, not per instance, and any control or callback may
        // overwrite it.
        return LorvevelSDK.getInst().gFotaStatus;
    }

    @Override
    public int getCurrentProgress() {
        return mCurrentProgress;
    }

    protected void doMgrGetFwVersion(){
        // mIsMCSyncFOTA must be set before this call, because it decides whether one or two
        // onVersionReceived reports will arrive.
        if(mIsMCSyncFOTA){
            mLorvevelFotaMgr1568.getTwsFwVersion();
        }else{
            mLorvevelFotaMgr1568.getSingleFwVersion();
        }
    }

    @Override
    public FotaInfo requestDFUInfo() {
        gLogger.d(TAG, "requestDFUInfo-begin");

        try {
            // A plain tryLock is tried first, then a timed wait of 5 s. If neither succeeds, no
            // query is sent, and the current mFotaInfo is returned as is.
            if(mUnfairLocker.tryLock() ||
                    mUnfairLocker.tryLock(API_TIMEOUT, TimeUnit.MILLISECONDS)){

                //Block the sequence here
                synchronized (mFlowLock) {
                    // The reset and the trigger happen while holding mFlowLock. onVersionReceived
                    // therefore cannot publish and notify until wait releases the monitor, so the
                    // notify cannot be lost before the wait starts.
                    mFotaInfo = null;
                    mLeftVersion = null;
                    mRightVersion = null;
                    //Trigger a version checking
                    doMgrGetFwVersion();

                    gLogger.d(TAG, "FlowLock with timeout " + (API_TIMEOUT/1000) + "s");
                    // Returns on notify or after 5 s. On timeout mFotaInfo is still null. A notify
                    // from stopDataTransfer also ends the wait early with null.
                    mFlowLock.wait(API_TIMEOUT);
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
            // An interrupted wait lands here as well and leaves the status as EXCEPTION.
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        }finally{
            // Unlock happens only when the lock was actually obtained, since the tryLock calls may
            // both have failed.
            if(mUnfairLocker.isHeldByCurrentThread()){
                mUnfairLocker.unlock();
            }
        }
        gLogger.d(TAG, "requestDFUInfo-end");
        return mFotaInfo;
    }

    @Override
    public FotaInfo requestDFUInfo(FotaSettings.FotaTargetEnum fotaTarget) {
        // Single selects single mode, and any other target selects dual before delegating to the
        // parameterless request.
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
    public RofsInfo requestROFSVersion(FotaSettings.FotaTargetEnum fotaTarget) {
        // Returns null for any target.
        return null;
    }

    @Override
    public void preTransferInit() {

    }

    protected boolean doMgrSetFilePath(FotaSettings fotaSettings){
        // A null argument clears the path, as onFailed does. Otherwise only the right bin path is
        // passed to the manager. Both branches return true.
        if(fotaSettings == null){
            mLorvevelFotaMgr1568.setFilePath(null);
        }else{
            mLorvevelFotaMgr1568.setFilePath( fotaSettings.getRightBinFilePath());
        }
        return true;
    }

    protected void doMgrStartFOTA(int threshold, boolean isSilent, boolean isAutoRetry, int length){
        //Trigger FOTA
        mLorvevelFotaMgr1568.setBdAdress(mLorvevelDevice.getTargetAddr());
        // mIsMCSyncFOTA is passed as the dual flag, so it must be set before this call, as
        // startDataTransfer does.
        mLorvevelFotaMgr1568.start(threshold, isSilent, mIsMCSyncFOTA, isAutoRetry, length);
    }

    @Override
    public boolean startDataTransfer(FotaSettings fotaSettings, LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "startDataTransfer-begin");
        gLogger.d(TAG, "FotaMode= " + fotaSettings.getFotaMode());
        gLogger.d(TAG, "BatteryLevelThrd= " + fotaSettings.getBatteryLevelThrd());

        try {
            if(mUnfairLocker.tryLock()||
                    mUnfairLocker.tryLock(API_TIMEOUT*2, TimeUnit.MILLISECONDS)){
                // This method clears any leftover role-switch state before storing the caller's
                // listener for later notifications.
                LorvevelSDK.getInst().gIsRoleSwitching = false;
                mLorvevelFOTAStatusListener = listener;

                //Setting
                mIsMCSyncFOTA = (fotaSettings.getFotaTarget() == FotaSettings.FotaTargetEnum.Dual);
                boolean isSilentFOTA = false;
                boolean isAutoRetry = false;
                // Background is silent, Active is not, and Adaptive is silent with auto retry. Any
                // other mode leaves both flags false.
                switch (fotaSettings.getFotaMode()){
                    case Background:
                        isSilentFOTA = true;
                        break;
                    case Active:
                        isSilentFOTA = false;
                        break;
                    case Adaptive:
                        isSilentFOTA = true;
                        isAutoRetry = true;
                        break;
                }

                if(!doMgrSetFilePath(fotaSettings)){
                    LorvevelSDK.getInst().gIsFotaRunning = false;
                    LorvevelSDK.getInst().gFotaStatus = FotaStatus.FOTA_START_FAIL;
                }else{
                    doMgrStartFOTA(fotaSettings.getBatteryLevelThrd(), isSilentFOTA, isAutoRetry, fotaSettings.getPartialReadFlashLengthKB());
                    // The flags are set once start returns without throwing. Later callbacks
                    // change them.
                    LorvevelSDK.getInst().gIsFotaRunning = true;
                    LorvevelSDK.getInst().gFotaStatus = FotaStatus.STATUS_STARTED;
                }

                // The status is posted to the main looper, so listeners receive it on the main
                // thread, possibly after this method has returned. The value read is whatever the
                // global status is when the runnable runs.
                Handler handler = new Handler(mLorvevelConnector.getLorvevelLinker().getContext().getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFotaStatus(LorvevelSDK.getInst().gFotaStatus);
                    }
                });
            }
        } catch (Exception e) {
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
            LorvevelSDK.getInst().gIsFotaRunning = false;
        }finally{
            if(mUnfairLocker.isHeldByCurrentThread()){
                mUnfairLocker.unlock();
            }
        }
        gLogger.d(TAG, "startDataTransfer-end");
        // Returns the global running flag. If the lock is not obtained, the result is whatever
        // state was already there.
        return LorvevelSDK.getInst().gIsFotaRunning;
    }

    protected void doMgrCancelFOTA(){
        mLorvevelFotaMgr1568.cancel();
    }

    @Override
    public boolean stopDataTransfer() {
        gLogger.d(TAG, "stopDataTransfer-begin");
        boolean ret = false;

        //Release FlowLock
        synchronized (mFlowLock) {
            gLogger.d(TAG, "notify FlowLock");
            mFlowLock.notify();
        }
        try {
            if(mUnfairLocker.tryLock() ||
                    mUnfairLocker.tryLock(API_TIMEOUT*2, TimeUnit.MILLISECONDS)){
                doMgrCancelFOTA();
                // true means the cancel was issued, not that the transfer has stopped. The outcome
                // arrives through the manager's callbacks.
                ret = true;
            }
        } catch (Exception e) {
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        }finally{
            if(mUnfairLocker.isHeldByCurrentThread()){
                mUnfairLocker.unlock();
            }
        }
        gLogger.d(TAG, "stopDataTransfer-end");
        return ret;
    }

    @Override
    public void postTransferCleanup() {

    }

    protected void doMgrCommit(int threshold){
        //Start Commit process
        mLorvevelFotaMgr1568.startCommitProcess(threshold);
    }

    @Override
    public boolean applyNewFirmware(int batteryLevelThrd) {
        gLogger.d(TAG, "applyNewFirmware-begin");
        boolean ret = false;

        try {
            if(mUnfairLocker.tryLock() ||
                    mUnfairLocker.tryLock(API_TIMEOUT*2, TimeUnit.MILLISECONDS)){

                // No status is notified here. Listeners hear the result only from later callbacks
                // such as onDeviceRebooted or onFailed.
                LorvevelSDK.getInst().gIsFotaRunning = true;
                LorvevelSDK.getInst().gIsRoleSwitching = false;

                doMgrCommit(batteryLevelThrd);
                ret = true;
            }
        } catch (Exception e) {
            gLogger.e(e);
            LorvevelSDK.getInst().gFotaStatus = FotaStatus.EXCEPTION;
        }finally{
            if(mUnfairLocker.isHeldByCurrentThread()){
                mUnfairLocker.unlock();
            }
        }
        gLogger.d(TAG, "applyNewFirmware-end");
        return ret;
    }

    @Override
    public void registerOTAStatusListener(LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "registerOTAStatusListener-begin");
        synchronized (mFotaStatusListenerQueue){
            // The contains check keeps each listener in the queue once, so it is notified once per
            // event from the queue.
            if(!mFotaStatusListenerQueue.contains(listener)){
                mFotaStatusListenerQueue.add(listener);
            }
        }
        gLogger.d(TAG, "registerOTAStatusListener-end");
    }

    @Override
    public void unregisterOTAStatusListener(LorvevelFOTAStatusListener listener) {
        gLogger.d(TAG, "unregisterOTAStatusListener-begin");

        synchronized (mFotaStatusListenerQueue){
            // Removing a listener that was never registered does nothing.
            if(mFotaStatusListenerQueue.contains(listener)){
                mFotaStatusListenerQueue.remove(listener);
            }
        }
        gLogger.d(TAG, "unregisterOTAStatusListener-end");
    }

    protected void doMgrDestroy(){
        mLorvevelFotaMgr1568.destroy();
    }

    @Override
    public void destroy() {
        gLogger.d(TAG, "destroy-begin");
        //Destroy Mgr
        doMgrDestroy();

        gLogger.d(TAG, "destroy-end");
    }

    private void notifyFotaStatus(FotaStatus status){

        // The listener from startDataTransfer is called first, then each registered one. A
        // listener present in both places is called twice.
        if(mLorvevelFOTAStatusListener!=null){
            mLorvevelFOTAStatusListener.onFotaStatusChanged(status);
        }

        synchronized (mFotaStatusListenerQueue){
            for(LorvevelFOTAStatusListener tmp : mFotaStatusListenerQueue){
                tmp.onFotaStatusChanged(status);
            }
        }
    }

    private void notifyFotaProgress(int progress){

        // This follows the same order as the status notification. It runs on whichever thread
        // delivers the manager's progress callback.
        if(mLorvevelFOTAStatusListener!=null){
            mLorvevelFOTAStatusListener.onFotaProgressChanged(progress);
        }

        synchronized (mFotaStatusListenerQueue){
            for(LorvevelFOTAStatusListener tmp : mFotaStatusListenerQueue){
                tmp.onFotaProgressChanged(progress);
            }
        }
    }
}
