/*
 * Runs a firmware update over the air for a single device or for a TWS pair (agent and partner) on
 * top of the base OTA manager. start() sets the transfer settings, then either queries at once or
 * first connects through the linker. Queued query stages end in handleQueriedStates or
 * handleTwsQueriedStates, which pick the next action (transfer, role switch or commit) and run it
 * 1 second later on the main looper. After the transfer, a timer sends a ping stage every 9
 * seconds until commit, cancel or failure. Shared flags such as mActingDualAction,
 * mActingSingleAciton, mIsDoingCommit and mIsBusy decide which branch runs, and every event is
 * fanned out to the registered listeners.
 */
package com.lorvevel.libfota1568.fota;

import android.content.Context;
import android.os.Handler;

import com.lorvevel.libbase.RaceCommand.constant.FotaModeId;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.SingleActionEnum;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_00_QueryState;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_04_CheckIntegrity;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_11_DiffFlashPartitionEraseStorage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_12_ProgramDiffFotaStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsPing;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_CheckAgentChannel;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_GetAgentClientVersion;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_TwsGetBatery;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_TwsQueryState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_21_TwsDiffFlashPartitionEraseStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_22_TwsProgramDiffFotaStorage;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class LorvevelFotaMgr1568 extends LorvevelRaceOtaMgr {
    protected static String TAG = "AirohaFotaMgr1568";
    /**
     * Static, so start() overwrites it for every instance. The default of 512 * 1024 is 524288
     * bytes, and the value is passed as the read size to startDualFotaExt and startSingleFotaExt.
     */
    protected static int    DEFAULT_EXT_FLASH_READ_SIZE = 512 * 1024;
    /**
     * Used both as the first delay and as the repeat period of the ping timer, so the first ping
     * goes out 9000 ms after the timer starts.
     */
    private final static long PING_PERIOD = 9 * 1000;
    /**
     * sendPingReq reports PING_FAIL once the no-response counter goes above this value, that is,
     * when it reaches 4 or more.
     */
    private final static long MAX_PING_COUNT = 3;
    /**
     * Callbacks go to every non-null entry in this list. registerLorvevelOtaListener keeps an
     * entry from being added twice.
     */
    protected List<LorvevelFotaListener>  mAiroharaceOtaListeners = Collections.synchronizedList(new ArrayList<LorvevelFotaListener>());
    protected LinkParam         mLinkParam;
    /**
     * The transfer uses mFilePath ahead of this array when both are set. Both are cleared to null
     * when a commit finishes.
     */
    protected byte[]            mBinayFile;
    protected String            mFilePath;

    /**
     * Holds at most one live timer, because startPingTimerTask stops any existing one before it
     * creates another.
     */
    private Timer   mFotaPingTimer;
    private TimerTask mFotaPingTimerTask;

    public LorvevelFotaMgr1568(Context ctx) {
        super(ctx);
    }

    /**
     * The param must be non-null, since its link address is read at once. setBdAdress then looks
     * up the host for that address and attaches the state and data listeners.
     */
    public LorvevelFotaMgr1568(LorvevelLinker lorvevelLinker, LinkParam param) {
        super(lorvevelLinker);
        mLorvevelLinker = lorvevelLinker;
        mLinkParam = param;
        setBdAdress(mLinkParam.getLinkAddress());
    }

    public void setLinkParam(LinkParam linkParam)
    {
        mLinkParam = linkParam;
    }

    public LinkParam getLinkParam()
    {
        return mLinkParam;
    }

    public void setBinaryFile(byte[] data){
        mBinayFile = data;
    }

    public void setFilePath(String filePath){
        mFilePath = filePath;
    }

    /**
     * If the linker has no host for the address yet, mAbstractHost stays null and no listeners are
     * attached. start() then connects and attaches them.
     */
    public void setBdAdress(String bdAddr) {
        this.mBdAddress = bdAddr;

        mAbstractHost = mLorvevelLinker.getHost(mBdAddress);
        if(mAbstractHost != null) {
            mAbstractHost.addHostStateListener(TAG, mHostStateListener);
            mAbstractHost.addHostDataListener(TAG, mHostDataListener);
        }
    }

    /**
     * Needs a host resolved by setBdAdress or start(), because the host is read without a null
     * check.
     */
    public boolean isConnnected() {
        return mAbstractHost.isOpened();
    }

    /**
     * contains() is checked first, so registering the same listener twice still gives one callback
     * per event.
     */
    public void registerLorvevelOtaListener(LorvevelFotaListener listener) {
        if (!mAiroharaceOtaListeners.contains(listener)) {
            mAiroharaceOtaListeners.add(listener);
        }
    }

    public void unregisterLorvevelOtaListener(LorvevelFotaListener subscriber) {
        mAiroharaceOtaListeners.remove(subscriber);
    }

    /**
     * The ping timer is stopped before the base teardown so that no ping stage is queued during
     * destroy.
     */
    @Override
    public void destroy() {
        gLogger.e(TAG, "destroy()");
        stopPingTimerTask();
        super.destroy();
    }

    @Override
    protected void notifyAppListenerProgress(AgentPartnerEnum progressRoleIndex, ILorvevelFotaStage currentStage, int completedTaskCount, int totalTaskCount) {
        int convertedProgress = -1;
        StartPortion startPortion = getStartPortion(currentStage);

        // getStartPortion returns Start -1 for stages that have no place on the overall scale, and
        // those stages report nothing.
        if(startPortion.Start < 0){
            return;
        }

        if(currentStage instanceof FotaStage_21_TwsDiffFlashPartitionEraseStorage) {
            int resumingStart = FotaStage.gRealEraseCmdCount - totalTaskCount;
            convertedProgress = (int)(startPortion.Start + ((float)(completedTaskCount + resumingStart) / FotaStage.gRealEraseCmdCount * startPortion.TotalProgress));

        }else if(currentStage instanceof FotaStage_22_TwsProgramDiffFotaStorage) {
            int resumingStart =  FotaStage.gTotalWriteCmdCount - totalTaskCount;
            convertedProgress = (int)(startPortion.Start + ((float)(completedTaskCount + resumingStart)/ FotaStage.gTotalWriteCmdCount * startPortion.TotalProgress));

        }else if(currentStage instanceof FotaStage_11_DiffFlashPartitionEraseStorage){
            int resumingStart = FotaStage.gRealEraseCmdCount - totalTaskCount;
            convertedProgress = (int)(startPortion.Start + ((float)(completedTaskCount + resumingStart)/FotaStage.gRealEraseCmdCount * startPortion.TotalProgress));

        }else if(currentStage instanceof FotaStage_12_ProgramDiffFotaStorage){
            int resumingStart = FotaStage.gTotalWriteCmdCount - totalTaskCount;
            convertedProgress = (int)(startPortion.Start + ((float)(completedTaskCount + resumingStart) / FotaStage.gTotalWriteCmdCount * startPortion.TotalProgress));

        }else{
            // Other mapped stages use their own counts. Example: FotaStage_04_CheckIntegrity has
            // portion (99, 1), so 3 of 4 tasks gives 99.75, which the int cast truncates to 99.
            convertedProgress = (int)(startPortion.Start + (float)completedTaskCount/totalTaskCount * startPortion.TotalProgress);
        }

        gLogger.d(TAG, "over-all progress: "+convertedProgress+", "+currentStage.getClass()
                .getSimpleName());

        // Progress reaches listeners only while a transfer or TWS commit is the acting action.
        // Query stages therefore do not move the app's progress bar.
        if (mActingDualAction == DualActionEnum.StartFota || mActingDualAction == DualActionEnum.TwsCommit || mActingSingleAciton == SingleActionEnum.StartFota) {
            for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
                if (listener != null) {
                    listener.onProgressChanged(convertedProgress, progressRoleIndex);
                }
            }
        }
    }

    /**
     * Uses a 512 KB partial flash read length.
     */
    public void start(int lowBatteryThreshold, boolean isBackground, boolean isTwsMode, boolean isAdaptiveMode){
        start(lowBatteryThreshold, isBackground, isTwsMode, isAdaptiveMode, 512);
    }

    /**
     * Resets all per-run flags and the action state before building a fresh stage queue. A
     * previous run's commit or role-switch state therefore cannot steer this run.
     */
    public void start(int lowBatteryThreshold, boolean isBackground, boolean isTwsMode, boolean isAdaptiveMode, int partialReadFlashLengthKB) {
        gLogger.d(TAG, "start()");
        mFotaDualSettings.batteryThreshold = lowBatteryThreshold;
        mFotaSingleSettings.batteryThreshold = lowBatteryThreshold;

        mBatteryThrd = lowBatteryThreshold;

        mCounterForRhoOrCommit = 0;
        mActingDualAction = DualActionEnum.UNKNOWN;
        mActingSingleAciton = SingleActionEnum.UNKNOWN;
        // Converts kilobytes to bytes, for example 256 to 262144. The field is static and shared
        // by all instances.
        DEFAULT_EXT_FLASH_READ_SIZE = partialReadFlashLengthKB * 1024;
        mIsTws = isTwsMode;
        mIsCancledDuringRoleSwitch= false;
        mIsDoingCommit = false;
        mIsDoingRoleSwitch = false;
        mIsDeviceCancelled = false;
        mIsReOpen = false;
        RacePacket.setIsFotaStarted(false);
        mIsAdaptiveBGFOTA = false;

        // Background and adaptive modes send one page per write command, wait 200 ms between
        // program commands, and use long-packet mode with 3 commands and a 200 ms delay. Active
        // mode sends two pages per command with no interval and no long packets.
        if (isBackground) {
            mFotaSingleSettings.pageCountOfWriteFlashCmd = 1;
            mFotaDualSettings.pageCountOfWriteFlashCmd = 1;

            if (isAdaptiveMode) {
                mIsAdaptiveBGFOTA = true;
                mFotaSingleSettings.fotaMode = FotaModeId.Adaptive;
                mFotaDualSettings.fotaMode = FotaModeId.Adaptive;
            } else {
                mFotaSingleSettings.fotaMode = FotaModeId.Background;
                mFotaDualSettings.fotaMode = FotaModeId.Background;
            }

            mFotaDualSettings.programInterval = 200;
            mFotaSingleSettings.programInterval = 200;

            enableLongPacketMode(true);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(200);
        } else {
            mFotaSingleSettings.pageCountOfWriteFlashCmd = 2;
            mFotaDualSettings.pageCountOfWriteFlashCmd = 2;

            mFotaSingleSettings.fotaMode = FotaModeId.Active;
            mFotaSingleSettings.programInterval = 0;

            mFotaDualSettings.fotaMode = FotaModeId.Active;
            mFotaDualSettings.programInterval = 0;

            enableLongPacketMode(false);
            setLongPacketCmdCount(0);
            setLongPacketCmdDelay(0);
        }

        renewStageQueue();
        // Marked busy before the query or connect is started, so the manager reads as busy from
        // here until a queried state is handled.
        mIsBusy = true;

        // When already connected, the query stages start now. Otherwise only the connection is
        // started here and no query is queued.
        if(mLorvevelLinker.isConnected(mBdAddress))
        {
            queryAfterConnected();
        }
        else
        {
            HashMap<String, HostStateListener> listenerMap = new HashMap<>();
            listenerMap.put(TAG, mHostStateListener);

            // The address is taken again from the link param, so a connect made without
            // setBdAdress still targets the param's device.
            mBdAddress = mLinkParam.getLinkAddress();
            // The cast follows the link type: GATT params go to the GATT connect, and any other
            // type is cast to SppLinkParam.
            if (mLinkParam.getLinkType() == LinkTypeEnum.GATT) {
                mAbstractHost = mLorvevelLinker.connect((GattLinkParam)mLinkParam, listenerMap);
            } else {
                mAbstractHost = mLorvevelLinker.connect((SppLinkParam)mLinkParam, listenerMap);
            }
            if(mAbstractHost != null) {
                mAbstractHost.addHostStateListener(TAG, mHostStateListener);
                mAbstractHost.addHostDataListener(TAG, mHostDataListener);
            }
        }
    }

    /**
     * Stops pinging and the response and long-packet timers, and releases the scheduler lock held
     * under the "LorvevelFOTA" key before the commit begins. The retry counter is zeroed. The
     * progress role is set back to AGENT after the commit is started.
     */
    public void startCommitProcess() {
        stopPingTimerTask();

        stopRspRelatedTimer();
        stopLongPacketTimer();
        mAbstractHost.unlockScheduler("LorvevelFOTA");

        mCounterForRhoOrCommit = 0;

        if (mIsTws) {
            startTwsCommit();
        } else {
            mActingSingleAciton = SingleActionEnum.Commit;
            startSingleCommit();
        }

        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Sets mIsReOpen before taking the same commit path as the no-argument version.
     */
    public void startCommitProcess(boolean isReconnect){
        mIsReOpen = true;

        startCommitProcess();
    }

    /**
     * Same sequence as the no-argument commit, but it always sets mIsReOpen and passes the battery
     * threshold on to the TWS or single commit.
     */
    public void startCommitProcess(int batteryThrd) {
        gLogger.d(TAG, "startCommitProcess: batteryThrd= " + batteryThrd);

        stopPingTimerTask();

        stopRspRelatedTimer();
        stopLongPacketTimer();
        mAbstractHost.unlockScheduler("LorvevelFOTA");

        mCounterForRhoOrCommit = 0;
        mIsReOpen = true;

        if (mIsTws) {
            startTwsCommit(batteryThrd);
        } else {
            mActingSingleAciton = SingleActionEnum.Commit;
            startSingleCommit(batteryThrd);
        }

        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Clears the listeners first, so releasing the link resource raises no further app callbacks.
     */
    public void close() {
        mAiroharaceOtaListeners.clear();
        mLorvevelLinker.releaseResource(mBdAddress);
    }

    @Override
    protected void notifyDualAction(final DualActionEnum actionEnum) {
        gLogger.d(TAG, "notifyDualAction()");
        gLogger.d(TAG, "actionEnum = " + actionEnum);
        gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);
        gLogger.d(TAG, "mIsDoingCommit= " + mIsDoingCommit);

        if (DualActionEnum.StartFota == mActingDualAction && DualActionEnum.StartFota == actionEnum) {
            return;
        }

        if(mIsDoingCommit && DualActionEnum.TwsCommit == mActingDualAction){
            mIsBusy = false;
            mIsDoingCommit = false;
            mFilePath = null;
            mBinayFile = null;

            mActingDualAction = DualActionEnum.UNKNOWN;
            gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);

            // A device-rebooted report needs both the agent and the partner state to equal 257.
            // Any other pair is reported as COMMIT_FAIL.
            if(mAgentFotaState == 257
                    && mPartnerFotaState == 257){
                notifyAppListenerDeviceRebooted();
            }else{
                notifyError(LorvevelFotaErrorEnum.COMMIT_FAIL);
            }

            return;
        }

        // Recorded before the flash-permission check, so the progress gating and the next
        // queried-state decision see this action even when nothing is started.
        mActingDualAction = actionEnum;

        if (!mIsFlashOperationAllowed) {
            gLogger.d(TAG, "mIsFlashOperationAllowed = "  + mIsFlashOperationAllowed);
            return;
        }

        Handler handler = new Handler(mLorvevelLinker.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DualActionEnum.StartFota == actionEnum) {
                    // The file path is tried first and the in-memory binary second. If both are
                    // null, only a log line is written.
                    if(mFilePath != null){
                        startDualFotaExt(mFilePath, null, mFotaDualSettings, DEFAULT_EXT_FLASH_READ_SIZE);
                    }else if(mBinayFile != null){
                        startDualFotaExt(mBinayFile, null, mFotaDualSettings, DEFAULT_EXT_FLASH_READ_SIZE);
                    }else{
                        gLogger.d(TAG, "Both mFilePath and mBinayFile are null!");
                    }
                }

                // Reports the partner at 100 percent and the transfer as complete. It then keeps
                // the link alive with pings until the app calls startCommitProcess.
                if(DualActionEnum.TwsCommit == actionEnum){
                    for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
                        if (listener != null) {
                            listener.onProgressChanged(100, AgentPartnerEnum.PARTNER);
                        }
                    }
                    for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
                        if (listener != null) {
                            listener.onTransferCompleted();
                        }
                    }

                    startPingTimerTask();
                }

                if(DualActionEnum.RoleSwitch == actionEnum){
                    doRoleSwitch();
                }
            }

        }, 1000);
    }

    /**
     * Tries the lock at once, then waits up to 5 seconds. If the lock is never taken, no timer is
     * scheduled. Any existing timer is stopped first and the no-response counter is reset, so each
     * new timer starts from zero.
     */
    protected void startPingTimerTask()
    {
        gLogger.d(TAG, "startPingTimerTask()");

        boolean locked = false;
        try {
            if( mUnfairFlowLocker.tryLock() ||
                mUnfairFlowLocker.tryLock(5000 , TimeUnit.MILLISECONDS)) {
                locked = true;

                // Called while this method already holds mUnfairFlowLocker, so the lock must allow
                // reentry for the old timer to be stopped.
                stopPingTimerTask();

                mIsBusy = true;
                FotaStageTwsPing.resetCounter();
                mFotaPingTimerTask = new PingTask();
                mFotaPingTimer = new Timer();
                mFotaPingTimer.scheduleAtFixedRate(mFotaPingTimerTask, PING_PERIOD, PING_PERIOD);
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (locked) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Runs on the Timer's own thread, not on the main looper.
     */
    class PingTask extends TimerTask {
        @Override
        public void run() {
            sendPingReq();
        }
    }

    /**
     * The scheduler lock is released only if a timer existed, so calls from cancel, destroy or
     * commit with no active ping leave it untouched. The current stage is stopped in either case.
     */
    private void stopPingTimerTask()
    {
        gLogger.d(TAG, "stopPingTimerTask()");
        boolean locked = false;
        try {
            if( mUnfairFlowLocker.tryLock() ||
                mUnfairFlowLocker.tryLock(5000 , TimeUnit.MILLISECONDS)) {
                locked = true;
                if (mCurrentStage != null) {
                    mCurrentStage.stop();
                }

                if (mFotaPingTimer != null) {
                    mFotaPingTimer.cancel();
                    mFotaPingTimer = null;
                    mAbstractHost.unlockScheduler("LorvevelFOTA");
                }

                if (mFotaPingTimerTask != null) {
                    mFotaPingTimerTask.cancel();
                    mFotaPingTimerTask = null;
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (locked) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Each tick first checks the link. A closed link stops the timer quietly, without an error
     * report.
     */
    private void sendPingReq() {
        gLogger.d(TAG, "sendPingReq()");

        if(!mAbstractHost.isOpened()){
            gLogger.d(TAG, "Device is disconnected, so stop the ping task");
            stopPingTimerTask();
            return;
        }

        // The counter is reset only by startPingTimerTask. Once the value returned here goes above
        // 3, the timer stops and PING_FAIL is reported.
        int noRespCount = FotaStageTwsPing.updateCounter();
        if (noRespCount > MAX_PING_COUNT) {
            gLogger.d(TAG, "Error, the No Resp Count of Ping = " + (noRespCount-1) + " is out of expectation");
            stopPingTimerTask();
            notifyErrorCode(LorvevelFotaErrorEnum.PING_FAIL);

        } else {
            // Stops the running stage and renews the queue, so the ping is the only queued stage.
            // It sends byte 1 in TWS mode and byte 0 otherwise.
            if (mCurrentStage != null) {
                mCurrentStage.stop();
            }

            renewStageQueue();
            if (mIsTws) {
                mStagesQueue.offer(new FotaStageTwsPing(this, (byte) 1));

            } else {
                mStagesQueue.offer(new FotaStageTwsPing(this, (byte) 0));
            }
            startPollStagetQueue();
        }
    }

    @Override
    protected void handleTwsQueriedStates(){
        gLogger.d(TAG, "handleTwsQueriedStates()");
        gLogger.d(TAG, "mAgentFotaState = "    + mAgentFotaState);
        gLogger.d(TAG, "mPartnerFotaState = "  + mPartnerFotaState);

        // Busy and reopen are cleared before the decision. Only the role-switch branch sets busy
        // again.
        mIsBusy = false;
        mIsReOpen = false;

        if (mAgentFotaState == 785) {
            if (mPartnerFotaState == 785) {
                if (mActingDualAction == DualActionEnum.StartFota) {
                    notifyDualAction(DualActionEnum.TwsCommit);
                } else {
                    notifyDualAction(DualActionEnum.StartFota);
                }
            } else {
                if (mActingDualAction == DualActionEnum.StartFota) {
                    mIsBusy = true;
                    notifyDualAction(DualActionEnum.RoleSwitch);
                } else {
                    notifyDualAction(DualActionEnum.StartFota);
                }
            }
        } else {
            notifyDualAction(DualActionEnum.StartFota);
        }
    }

    @Override
    protected void handleQueriedStates(){
        gLogger.d(TAG, "handleQueriedStates()");
        gLogger.d(TAG, "historyState = " + mHistoryState);

        mIsBusy = false;
        mIsReOpen = false;

        final int historyState = mHistoryState;
        Handler handler = new Handler(mLorvevelLinker.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (historyState){
                    case 529:
                        for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
                            if (listener != null) {
                                listener.onTransferCompleted();
                            }
                        }
                        startPingTimerTask();
                        break;

                    default:
                        gLogger.d(TAG, "mActingSingleAciton= " + mActingSingleAciton);
                        gLogger.d(TAG, "mIsDoingCommit= " + mIsDoingCommit);

                        // Already transferring, so a repeated query result does not start the
                        // transfer again.
                        if (SingleActionEnum.StartFota == mActingSingleAciton) {
                            return;
                        }

                        // A query that follows a commit ends that commit. Only history state 257
                        // is reported as a reboot; any other state is reported as COMMIT_FAIL.
                        if(mIsDoingCommit){
                            mIsBusy = false;
                            mIsDoingCommit = false;
                            mFilePath = null;
                            mBinayFile = null;

                            mActingSingleAciton = SingleActionEnum.UNKNOWN;
                            gLogger.d(TAG, "mActingSingleAciton= " + mActingSingleAciton);

                            if(historyState == 257){
                                notifyAppListenerDeviceRebooted();
                            }else {
                                notifyError(LorvevelFotaErrorEnum.COMMIT_FAIL);
                            }

                            return;
                        }

                        // Set before the flash-permission check, so the progress gating and later
                        // queries treat the transfer as started.
                        mActingSingleAciton = SingleActionEnum.StartFota;

                        if (!mIsFlashOperationAllowed){
                            gLogger.d(TAG, "mIsFlashOperationAllowed = "  + mIsFlashOperationAllowed);
                            return;
                        }

                        if (mFilePath != null) {
                            startSingleFotaExt(mFilePath, mFotaSingleSettings, DEFAULT_EXT_FLASH_READ_SIZE);
                        } else if (mBinayFile != null) {
                            startSingleFotaExt(mBinayFile, mFotaSingleSettings, DEFAULT_EXT_FLASH_READ_SIZE);
                        } else {
                            gLogger.d(TAG, "Both mFilePath and mBinayFile are null");
                        }
                        break;
                }
            }
        }, 1000);
    }

    @Override
    protected void queryAfterConnected() {
        gLogger.d(TAG, "queryAfterConnected()");

        if(mStagesQueue != null && !mStagesQueue.isEmpty()){
            gLogger.d(TAG, "mStagesQueue is not empty");
            return;
        }

        mProgressRoleIndex = AgentPartnerEnum.AGENT;

        if (mIsTws) {
            queryDualFotaInfo();
        } else {
            querySingleFotaInfo();
        }

        // During a role switch the transfer-start notification is skipped, because the transfer is
        // already under way.
        if(!mIsDoingRoleSwitch){
            for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
                if (listener != null) {
                    listener.onTransferStartNotification();
                }
            }
        }
    }

    /**
     * Every error path in this class ends here, and each listener receives onFailed with the same
     * error.
     */
    protected void notifyError(LorvevelFotaErrorEnum error) {
        gLogger.d(TAG, error.toString());
        for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
            if (listener != null) {
                listener.onFailed(error);
            }
        }
    }

    @Override
    protected void notifyAppListenerInterrupted(String msg)
    {
        gLogger.d(TAG, msg);
        for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
            if (listener != null) {
                listener.onFailed(LorvevelFotaErrorEnum.INTERRUPTED);
            }
        }
    }

    @Override
    protected void notifyAppListenerFotaComplete()
    {
        for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    @Override
    protected void notifyAppListenerDeviceRebooted()
    {
        for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
            if (listener != null) {
                listener.onDeviceRebooted();
            }
        }
    }

    /**
     * An unexpected disconnect is reported to listeners as ABNORMALLY_DISCONNECTED.
     */
    @Override
    protected void notifyAppListenerUnexptedDisconencted() {
        notifyError(LorvevelFotaErrorEnum.ABNORMALLY_DISCONNECTED);
    }

    @Override
    public void notifyErrorCode(LorvevelFotaErrorEnum otaError) {
        notifyError(otaError);
    }

    @Override
    protected void notifyRHO() {
        for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
            if (listener != null) {
                listener.onRhoNotification();
            }
        }
    }

    @Override
    protected void notifyRHOComplete() {
        for (LorvevelFotaListener listener : mAiroharaceOtaListeners) {
            if (listener != null) {
                listener.onRhoCompleted();
            }
        }
    }

    @Override
    public void cancel(){
        gLogger.d(TAG, "cancel() API is called");
        stopPingTimerTask();
        super.cancel();
    }

    @Override
    public void querySingleFotaInfo() {
        mIsDeviceCancelled = false;

        gLogger.d(TAG,"querySingleFotaInfo");

        renewStageQueue();
        RacePacket.setIsFotaStarted(false);
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 0));
        mStagesQueue.offer(new FotaStage_00_QueryState(this));
        startPollStagetQueue();
    }

    @Override
    public void queryDualFotaInfo(){
        mIsDeviceCancelled = false;
        gLogger.d(TAG,"queryDualFotaInfo");

        renewStageQueue();
        RacePacket.setIsFotaStarted(false);
        mStagesQueue.offer(new FotaStage_00_CheckAgentChannel(this));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 1));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 0));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 1));
        mStagesQueue.offer(new FotaStage_00_TwsQueryState(this));
        startPollStagetQueue();
    }

    /**
     * Erase stages get a share of the scale only when there are more than 20 erase commands.
     * Example: 50 erase and 200 write commands give 50/250 * 100 = 20, so erase covers 0 to 20,
     * program covers 20 to 99 and the integrity check covers 99 to 100. With 20 or fewer erase
     * commands, erase stages are not reported and program covers 0 to 99.
     */
    protected StartPortion getStartPortion(ILorvevelFotaStage currentClass) {
        int totalEraseProgress = 0;

        if(FotaStage.gRealEraseCmdCount > 20) {
            totalEraseProgress = (int) ((float)FotaStage.gRealEraseCmdCount / ((float)FotaStage.gRealEraseCmdCount + (float)FotaStage.gTotalWriteCmdCount) * 100);
        }

        if (currentClass instanceof FotaStage_21_TwsDiffFlashPartitionEraseStorage && FotaStage.gRealEraseCmdCount > 20) {
            return new StartPortion(0, totalEraseProgress);

        }else if (currentClass instanceof FotaStage_22_TwsProgramDiffFotaStorage) {
            return new StartPortion(totalEraseProgress, 99 - totalEraseProgress);

        }else if (currentClass instanceof FotaStage_04_CheckIntegrity) {
            return new StartPortion(99, 1);

        }else if (currentClass instanceof FotaStage_11_DiffFlashPartitionEraseStorage && FotaStage.gRealEraseCmdCount > 20) {
            return new StartPortion(0, totalEraseProgress);

        }else if (currentClass instanceof FotaStage_12_ProgramDiffFotaStorage) {
            return new StartPortion(totalEraseProgress, 99 - totalEraseProgress);

        }else{
            return new StartPortion(-1 , 0);
        }
    }

    /**
     * Start is the offset in percent and TotalProgress is the width of that stage's band. A Start
     * of -1 marks a stage that is not reported.
     */
    class StartPortion{
        int Start;
        int TotalProgress;

        public StartPortion(int start, int totalProgress){
            Start = start;
            TotalProgress = totalProgress;
        }
    }
}
