/*
 * Runs a firmware update over the air for one device or for an agent and partner pair by running a
 * queue of stage objects one at a time over a host connection. Each start, query or commit method
 * fills mStagesQueue with a stage plan, including which later stages a given stage may drop, and
 * starts the first stage. mHostDataListener hands each received packet to the current stage, moves
 * on when that stage completes and reports progress and errors to the registered listeners.
 * Timeouts go to a Timer-driven RetryTask or to the LongPacketTimer thread, which resend, skip or
 * cancel. mHostStateListener reopens the link after a commit or role-switch disconnect and
 * restarts the query hook.
 */
package com.lorvevel.libfota1568.fota;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.SingleActionEnum;
import com.lorvevel.libfota1568.fota.fotaError.FotaErrorMsg;
import com.lorvevel.libfota1568.fota.fotaSetting.FotaDualSettings;
import com.lorvevel.libfota1568.fota.fotaSetting.FotaSingleSettings;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.FotaStage_00_Start;
import com.lorvevel.libfota1568.fota.stage.FotaStage_06_Cancel;
import com.lorvevel.libfota1568.fota.stage.FotaStage_07_TwsQueryTransmitInterval;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_00_InquiryFota;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_00_QueryState;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_01_StartTranscation;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_04_CheckIntegrity;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_05_Commit;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_11_DiffFlashPartitionEraseStorage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_12_ProgramDiffFotaStorage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_13_GetPartitionEraseStatusStorage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_13_GetPartitionEraseStatusStorageExt;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_14_ComparePartitionV2Storage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_14_ComparePartitionV2StorageExt;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_WriteState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageRoleSwitch;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsCommit;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsQueryPartition;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsWriteState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_CheckAgentChannel;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_GetAgentClientVersion;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_TwsGetBatery;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_TwsQueryState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_01_TwsStartTranscation;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_21_TwsDiffFlashPartitionEraseStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_22_TwsProgramDiffFotaStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_23_TwsGetPartitionEraseStatusStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_23_TwsGetPartitionEraseStatusStorageExt;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_24_TwsComparePartitionV2Storage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_24_TwsComparePartitionV2StorageExt;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Several methods have empty bodies in this class: queryAfterConnected, handleQueriedStates,
 * handleTwsQueriedStates, notifyErrorCode, notifyRHOComplete, notifyAppListenerConnected,
 * notifyAppListenerUnexptedDisconencted and notifyAppListenerDeviceRebooted. The flow calls them
 * at fixed points, so they only take effect through an override, and moving those calls changes
 * what an override sees.
 */
public class LorvevelRaceOtaMgr {
    public static final int ROM_START_ADDRESS = 0x0;
    private static final String TAG="LorvevelRaceFotaMgr";
    /**
     * Static, so every instance shares one value. The packet handler passes it with each progress
     * notice, and CancelTask resets it to AGENT before a cancel is sent.
     */
    public static AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;
    protected AbstractHost mAbstractHost;//check for null when used
    protected LorvevelLinker mLorvevelLinker;
    protected String mBdAddress;

    protected Context mCtx;
    private boolean mIsCientExisting;
    private String mAgentVersion;
    private String mClientVersion;

    private ILorvevelFotaStage.SKIP_TYPE mClientSkipType;
    /**
     * Taken from the queue size when a plan starts, before the first poll, so it counts every
     * stage of the plan including the one that is running. notifyAppListenerProgress divides by
     * it.
     */
    protected int mTotalStageCount;
    /**
     * Counts finished stages plus each stage removed by a skip, so progress still reaches the
     * total when stages are dropped. It is reset by startPollStagetQueue, and by renewStageQueue
     * when an old queue exists.
     */
    protected int mCompletedStageCount;
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    private LinkedList<OnLorvevelFotaStatusClientAppListener> mAppLayerListeners;
    /**
     * The stage that owns incoming packets and timeouts. It changes only by polling mStagesQueue,
     * and becomes null when the queue is cleared on disconnect or before a re-query.
     */
    protected ILorvevelFotaStage mCurrentStage;
    /**
     * Null until the first plan is built. renewStageQueue replaces it with a fresh
     * ConcurrentLinkedQueue, and reGenStageQueue may swap in a filtered copy, so no long-lived
     * reference to it should be kept.
     */
    protected Queue<ILorvevelFotaStage> mStagesQueue;

    protected int mHistoryState = 0xFFFF;//Modified by Query from Device

    protected int mAgentFotaState = 0xFFFF;//Modified by Query from Device
    protected int mPartnerFotaState = 0xFFFF;//Modified by Query from Device

    protected boolean mIsTws = false;

    protected FotaSingleSettings mFotaSingleSettings = new FotaSingleSettings();
    protected FotaDualSettings mFotaDualSettings = new FotaDualSettings();

    protected boolean mIsFlashOperationAllowed = true;
    private int mFotaPartitionLength;
    private int mFotaPartitionLengthPartner;
    private int mFotaPartitionStartAddress = 0xFF;
    private int mFotaPartitionStartAddressPartner = 0xFF;
    private byte mFotaStorageType = -1 ;
    private byte mFotaStorageTypePartner = -1;
    private byte mPartitionId = 0;
    private boolean mQueryAddressIsUnreasonable = false;

    /**
     * Delay before RetryTask runs when the current stage has sent all its commands but is not
     * complete yet. This gives late responses 9000 ms to arrive.
     */
    private int TIMEOUT_FOR_RETRY = 9000;
    /**
     * Length in ms of one LongPacketTimer window. After each window the timer either releases more
     * commands or adds the window to its running total toward the stage timeout.
     */
    private int TIMEOUT_LONG_PACKET = 3500;

    protected SingleActionEnum mActingSingleAciton = SingleActionEnum.UNKNOWN;
    protected DualActionEnum mActingDualAction = DualActionEnum.UNKNOWN;

    private boolean mIsLongPacketMode;
    /**
     * Upper bound on commands in flight in long-packet mode. LongPacketTimer polls more only while
     * this value minus the responses still awaited is above zero: with 4 and 1 waiting, 3 allows a
     * poll; with 1 and 1 waiting, 0 does not.
     */
    private int mLongPacketCmdCount = 1;
    private Timer mTimerReconnect;
    private int RECONNECT_RETRY_COUNTER = 10;
    private boolean mIsReconnected = false;
    /**
     * Set by cancelFota while a role switch runs. CancelTask then sends nothing and
     * onHostInitialized sends the cancel after reconnecting instead. The packet handler also skips
     * its own cancelFota call while this is set.
     */
    protected boolean mIsCancledDuringRoleSwitch = false;

    /**
     * These two flags decide how a disconnect is read: a commit means the update finished, and a
     * role switch means reopen and resume. cancelFota refuses to run while mIsDoingCommit is true.
     */
    protected boolean mIsDoingRoleSwitch=false;
    protected boolean mIsDoingCommit=false;
    /**
     * Once a device cancel request arrives, the packet handler refuses later packets until a
     * start, query or commit method resets this to false.
     */
    protected boolean mIsDeviceCancelled = false;
    /**
     * Read on disconnect and on initialization. After a commit disconnect the host is reopened
     * when this is true; otherwise mIsBusy is cleared.
     */
    protected boolean mIsReOpen = false;
    /**
     * True from startPollStagetQueue until the plan finishes or fails. It is written from Timer
     * threads and host callbacks, hence volatile. It is separate from isBusy(), which looks only
     * at the queue.
     */
    protected volatile boolean mIsBusy=false;
    private Timer mTimerActiveDisconnect;
    private LongPacketTimer mTimerForLongPacket;
    private Timer mTimerForRspTimeout;
    private Timer mTimerForRetryTask;
    private Timer mTimerSendCancelCmd;

    protected boolean mIsAdaptiveBGFOTA = false;
    private byte mPowerMode = 1;
    private boolean mIsAgentRight = false;
    private boolean mIsAgentRightBeforeRHO;
    /**
     * Shared attempt counter for role switches and commits. doRoleSwitch and each commit start add
     * one, and doRoleSwitch and RetryTask give up once it exceeds 3, that is from the fourth
     * attempt on.
     */
    protected int mCounterForRhoOrCommit = 0;
    /**
     * Default of 50, replaced by the query overloads that take a threshold and returned by
     * getBatteryThrd.
     */
    protected int mBatteryThrd = 50;
    protected byte[] mSmartPhoneBleAddr;
    protected byte mSmartPhoneBleAddrType;
    /**
     * Agent image source, exposed through getFotaInputStream. Byte-array starts wrap it in a
     * ByteArrayInputStream, and path starts open a FileInputStream.
     */
    protected InputStream mFotaInputStream;
    /**
     * Partner image source. When no partner image is given it is a second, independent stream over
     * the agent bytes or file, so each side reads from its own position.
     */
    protected InputStream mFotaInputStreamPartner;

    private long mFotaInputStreamSize;

    /**
     * Lock waits: tryLock() is tried first without waiting, then tryLock with one of these
     * timeouts. If both fail, the guarded block is skipped and nothing is thrown.
     */
    public final int TIMEOUT_FLOW_LOCKER = 5000;
    final int TIMEOUT_TIMER_LOCKER = 3000;
    /**
     * Serializes packet handling with RetryTask's skip of the transmit-interval stage, so
     * mCurrentStage is not replaced while a packet is being handled.
     */
    public ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    /**
     * mUnfairTimerLocker guards the response and retry Timer fields, and mUnfairLongPktTimerLocker
     * guards mTimerForLongPacket. Both are reentrant, which lets startRspTimer and
     * startLongPacketTimer call their stop methods while already holding the lock.
     */
    ReentrantLock mUnfairTimerLocker = new ReentrantLock();
    ReentrantLock mUnfairLongPktTimerLocker = new ReentrantLock();

    /**
     * Takes the context from the given linker and keeps that linker. Neither constructor attaches
     * mHostDataListener or mHostStateListener to a host.
     */
    public LorvevelRaceOtaMgr(LorvevelLinker lorvevelLink) {
        mCtx = lorvevelLink.getContext();
        init(lorvevelLink);
    }


    /**
     * Builds its own linker from ctx, so the manager and the linker share the same context.
     */
    public LorvevelRaceOtaMgr( Context ctx) {
        mCtx = ctx;
        init(new LorvevelLinker(ctx));
    }
    public int getBatteryThrd()
    {
        gLogger.d(TAG,"battery thrd: "+mBatteryThrd);
        return mBatteryThrd;
    }

    /**
     * Runs on a new thread after a 100 ms pause, so the calling callback (packet handler,
     * host-initialized callback or RetryTask) returns first. It then drops any stale stages and
     * calls the queryAfterConnected hook.
     */
    private void startThreadToQuery()
    {
        Thread procThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(100);
                        if(mStagesQueue!=null)
                        {
                            mStagesQueue.clear();
                            mCurrentStage=null;
                        }
                        queryAfterConnected();
                    }
                }
        );
        procThread.start();
    }
    private void init(LorvevelLinker lorvevelLink) {
        mLorvevelLinker=lorvevelLink;

        mAppLayerListeners =new LinkedList<>();
    }

    /**
     * Clears the busy flag, cancels the response, retry and long-packet watchdogs, and detaches
     * both listeners registered under TAG. The stage queue, the cancel timer and the streams are
     * left as they are.
     */
    public void destroy()
    {
        gLogger.e(TAG,"destroy()");
        mIsBusy = false;
        stopRspRelatedTimer();
        stopLongPacketTimer();
        if(mAbstractHost!=null)
        {
            mAbstractHost.removeHostStateListener(TAG);
            mAbstractHost.removeHostDataListener(TAG);
        }
    }
    /**
     * Receives packets from the host and drives the stage queue. Everything after the lock is
     * taken runs under mUnfairFlowLocker.
     */
    protected HostDataListener mHostDataListener = new HostDataListener() {
        // Returns false for packets it refuses, for packets the current stage does not expect, and
        // for an unexpected role switch. Returns true when a packet is consumed or is a duplicate,
        // and also when an exception occurs or the lock cannot be had.
        @Override
        public boolean onHostPacketReceived(byte[] packet)
        {
            try {
                // Tries the lock at once, then waits up to 5000 ms. If both attempts fail, the
                // whole body is skipped and the method falls through to return true.
                if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {

                    // After a device cancel, each packet handled is refused. The commit and
                    // role-switch flags are cleared so that a following disconnect is read neither
                    // as completion nor as a switch.
                    if(mIsDeviceCancelled)
                    {
                        mIsDoingCommit = false;
                        mIsDoingRoleSwitch = false;
                        return false;
                    }

                    // The race id is built from header bytes 4 and 5, and the race type comes from
                    // byte 1. Stages match incoming packets by this same id and type.
                    int raceId = Converter.bytesToU16(packet[5],packet[4]);
                    int raceType = packet[1];
                    gLogger.d(TAG,"received raceId: "+String.format("%04X",raceId)+", raceType: "+String.format("%02X",raceType));

                    // The role-switch-done indication is checked before the 0x10 filter below, so
                    // it is acted on whatever bit 0x10 of byte 0 holds.
                    if (isDeviceRhoDone(raceId, packet, raceType)) {
                        gLogger.e("LorvevelRaceFotaMgr", "RHO Done");
                        stopRspRelatedTimer();
                        stopLongPacketTimer();
                        // An expected switch resumes with a fresh query on another thread. An
                        // unexpected one reports UNEXPECTED_RHO, drops any pending cancel timer,
                        // releases the scheduler and cancels the update.
                        if (mIsDoingRoleSwitch) {
                            gLogger.e("LorvevelRaceFotaMgr", "continue FOTA");
                            startThreadToQuery();
                        } else {
                            gLogger.e("LorvevelRaceFotaMgr", "unexpected RHO, stop FOTA!");
                            mIsDoingCommit = false;
                            mIsDoingRoleSwitch = false;
                            notifyAppListenerError("unexpected RHO");
                            notifyErrorCode(LorvevelFotaErrorEnum.UNEXPECTED_RHO);
                            if (mTimerSendCancelCmd != null) {
                                mTimerSendCancelCmd.cancel();
                                mTimerSendCancelCmd = null;
                                gLogger.d("LorvevelRaceFotaMgr", "mTimerSendCancelCmd.cancel()");
                            }
                            notifyAppListenerError("Stopped unfinished FOTA stages");
                            mAbstractHost.unlockScheduler("LorvevelFOTA");
                            // When a cancel is already pending from a role switch,
                            // onHostInitialized sends it, so cancelFota is not called a second
                            // time.
                            if (!mIsCancledDuringRoleSwitch) {
                                cancelFota(mIsTws);
                            }
                            return false;
                        }
                        return true;
                    }

                    //While FOTA is running, only handle packets with the 0x10 flag set
                    if (RacePacket.isFotaStarted()) {
                        // While RacePacket reports the update as started, a packet without bit
                        // 0x10 set in byte 0 is refused. getSingleFwVersion and getTwsFwVersion
                        // clear that state so their replies are not filtered.
                        if ((packet[0] & 0x10) != 0x10) {
                            return false;
                        }
                    }

                    // isDeviceCancelRequest has already replied to the device, stopped the stage
                    // and cleared the queue. This branch only marks the cancel, stops both
                    // watchdogs and releases the scheduler.
                    if (isDeviceCancelRequest(raceId, packet, raceType)) {
                        mIsDeviceCancelled = true;//Stop doing commit, won't accept next command
                        mIsDoingCommit = false;
                        mIsDoingRoleSwitch= false;
                        stopRspRelatedTimer();
                        stopLongPacketTimer();
                        mAbstractHost.unlockScheduler("LorvevelFOTA");

                        return true;
                    }

                    // With no stage running, for example between plans or after a disconnect
                    // cleared the queue, the packet is refused.
                    if (mCurrentStage == null) {
                        gLogger.d(TAG, "mCurrentStage is null");
                        return false;
                    }
                    // The stage decides both whether the packet is its response (by race id and
                    // type) and whether handleResp accepts it. A false from handleResp is read as
                    // a repeated response and swallowed with true.
                    gLogger.d(TAG, "mCurrentStage: " + mCurrentStage.getClass().getSimpleName());

                    //Need to check the Race Type and Race ID of current Stage
                    if (!mCurrentStage.isExpectedResp(raceId, raceType)) {
                        gLogger.d(TAG, "not the expected race ID or Type");
                        return false;
                    }
                    if(!mCurrentStage.handleResp(raceId,packet,raceType))
                    {
                        gLogger.d(TAG, "may receive duplicate response, just skip it");
                        return true;
                    }

                    // A stage that stopped itself ends the plan. Watchdogs and any pending cancel
                    // timer are dropped and the scheduler is released. cancelFota then schedules
                    // the cancel command 2000 ms later, unless a commit runs or a role-switch
                    // cancel is already pending.
                    if (mCurrentStage.isStopped()) {
                        gLogger.d(TAG, mCurrentStage.getClass().getSimpleName() + " isStopped");
                        stopRspRelatedTimer();
                        stopLongPacketTimer();
                        if (mTimerSendCancelCmd != null) {
                            mTimerSendCancelCmd.cancel();
                            mTimerSendCancelCmd = null;
                            gLogger.d(TAG, "mTimerSendCancelCmd.cancel()");
                        }
                        notifyAppListenerError("Stopped unfinished FOTA stages");
                        mAbstractHost.unlockScheduler("LorvevelFOTA");
                        if (!mIsCancledDuringRoleSwitch) {
                            cancelFota(mIsTws);
                        }
                        return true;
                    }
                    //A failed status is reported, but the flow only stops if an error occurred
                    stopRspRelatedTimer();//response received, stop the timeout timer
                    // A reply status other than success is reported to listeners, but the flow
                    // halts only if the stage also flags an error through isErrorOccurred.
                    if (!mCurrentStage.isRespStatusSuccess()) {
                        notifyAppListenerError(mCurrentStage.getClass().getSimpleName() + " FAIL! Status: " + String.format("%02X", mCurrentStage.getStatus()));
                    }

                    // On success, progress is reported for each accepted response. The stage then
                    // either completes and the next one starts, or stays active and
                    // actionAfterStageNotCompleted decides when to send more.
                    if (!mCurrentStage.isErrorOccurred()) {//Doing OK
                        int completedTaskCount = mCurrentStage.getCompletedTaskCount();
                        int totalTaskCount = mCurrentStage.getTotalTaskCount();
                        notifyAppListenerProgress(mProgressRoleIndex,mCurrentStage,completedTaskCount,totalTaskCount);

                        if (mCurrentStage.isCompleted()) {

                            gLogger.d(TAG, "Completed: " + mCurrentStage.getClass().getSimpleName());
                            // Skipped stages are added to this count too. For example, in the
                            // single-device plan the compare stage makes the count 5, and
                            // All_stages then adds 5 dropped stages, giving 10 of 14; the 4 stages
                            // left bring it to 14.
                            mCompletedStageCount++;

                            String lastStageName = mCurrentStage.getClass().getSimpleName();
                            //stage skip strategy
                            ILorvevelFotaStage.SKIP_TYPE skiptype = mCurrentStage.getSkipType();
                            LinkedList<FotaStage> stagesForSkip=null;
                            gLogger.d(TAG, mCurrentStage.getClass().getSimpleName()+", skip: "+skiptype.toString());
                            // The skip list is fetched here only for counting. reGenStageQueue
                            // fetches it again from the same stage when filtering.
                            if (skiptype != ILorvevelFotaStage.SKIP_TYPE.None) {
                                stagesForSkip = mCurrentStage.getStagesForSkip(mCurrentStage.getSkipType());
                                if (stagesForSkip != null) {
                                    mCompletedStageCount+=stagesForSkip.size();
                                }
                            }
                            switch (skiptype) {
                                // If there is no list for All_stages, only the interrupted notice
                                // is sent. The queue stays as it is, and the next stage is still
                                // polled and started below.
                                case All_stages:
                                    if (stagesForSkip == null) {
                                        notifyAppListenerInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                    } else {
                                        mStagesQueue = reGenStageQueue(skiptype);
                                    }
                                    break;
                                // For this type the queue is rebuilt only when the stage supplied
                                // a list. The other types call reGenStageQueue directly, which
                                // returns the queue unchanged when the list is null.
                                case Sinlge_StateUpdate_stages:

                                    if (stagesForSkip != null) {
                                        mStagesQueue = reGenStageQueue(skiptype);
                                    }
                                    break;
                                case Client_Erase_stages:
                                case Erase_stages:
                                case Compare_stages:
                                case Program_stages:
                                case WritePartnerStateCheckIntegrity_stages:
                                case CompareErase_stages:
                                    mStagesQueue = reGenStageQueue(skiptype);
                                    break;
                                case None:
                                    break;

                            }
                            gLogger.d(TAG, "mStagesQueue.poll()");
                            // An empty queue ends the plan: listeners get the completed notice
                            // naming the last stage, and mIsBusy goes false.
                            mCurrentStage = mStagesQueue.poll();
                            if (mCurrentStage != null) {
                                notifyAppListnerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                                mCurrentStage.start();
                            } else {
                                notifyAppListenerCompleted("Completed:" + lastStageName);

                                mIsBusy = false;

                            }

                            // The scheduler lock is released after every completed stage, whether
                            // or not another stage was started.
                            mAbstractHost.unlockScheduler("LorvevelFOTA");

                            return true;
                        } else {
                            actionAfterStageNotCompleted(raceType);
                        }
                    }else{
                        //Stage error occurred: stop it and send the cancel command
                        gLogger.d(TAG, "mCurrentStage isErrorOccurred");


                        // On a stage error the rest of the plan is abandoned. The stage is
                        // stopped, the error is reported, the scheduler is released, a cancel with
                        // reason 0x01 is sent and the queue is emptied, leaving mCurrentStage on
                        // the failed stage. 0x01 is the reason the device-cancel switch maps to
                        // Device_Cancelled_FOTA_FAIL.
                        stopLongPacketTimer();
                        mCurrentStage.stop();
                        notifyAppListenerError(mCurrentStage.getErrorCode().toString());
                        notifyErrorCode(mCurrentStage.getErrorCode());

                        mAbstractHost.unlockScheduler("LorvevelFOTA");
                        sendCancelCmdByReason((byte) 0x01);
                        mStagesQueue.clear();
                    }
                }
            }catch(Exception e){
                gLogger.e(e);
                return true;
            } finally{
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }

            return true;
        }
        // Called when the host reports a timeout for scheduled data. It re-arms the watchdog that
        // matches the mode: the long-packet thread, or a RetryTask timer with the stage's own
        // timeout. It does nothing when no stage is running.
        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {
            if(mCurrentStage!=null)
            {
                if(isLongPacketMode())
                {

                    startLongPacketTimer();
                }else{
                    startRspTimer();//Need has CurrentStage
                }
            }
        }
    };
    /**
     * Connection lifecycle handler. It starts no plan of its own; after a reconnect it chooses
     * between sending a pending cancel and resuming the interrupted flow.
     */
    protected HostStateListener mHostStateListener=new HostStateListener() {

        @Override
        public void onHostConnected() {
            gLogger.d(TAG,"onHostConnected");
            mAbstractHost.changeTransport(AbstractTransport.Type.H4);
            mAbstractHost.init();
        }

        // After initialization, a cancel made during a role switch is started now and mIsBusy is
        // then cleared. Otherwise, after a commit reopen, during a role switch or while busy, the
        // query restarts on a new thread. The role-switch flag is cleared in every case.
        @Override
        public void onHostInitialized() {
            gLogger.d(TAG,"onHostInitialized");
            notifyAppListenerConnected();

            if(mIsCancledDuringRoleSwitch) {
                startSendCancelCmd((byte)0x00);
                mIsCancledDuringRoleSwitch = false;
                mIsDoingRoleSwitch = false;

                mIsBusy=false;//All Task are Finished
            }else if ((mIsReOpen && mIsDoingCommit) || mIsDoingRoleSwitch ||mIsBusy) {

                if(mIsDoingRoleSwitch)
                {
                    notifyRHOComplete();
                }

                startThreadToQuery();

           }
            mIsDoingRoleSwitch = false;

        }

        // A host error clears the busy flag and reports the code, but leaves the queue, the
        // current stage and the timers in place.
        @Override
        public void onHostError(int errorCode) {
            gLogger.d(TAG, "onHostError: " + errorCode);
            mIsBusy=false;
            notifyAppListenerError("Connection Error: " + errorCode);
        }

        // Stops both watchdogs and empties the queue first, so no timer fires against the closed
        // link. The commit, role-switch and busy flags then decide what the disconnect means.
        @Override
        public void onHostDisconnected() {
            gLogger.d(TAG,"onHostDisconnected()");
            stopRspRelatedTimer();
            stopLongPacketTimer();

            gLogger.d(TAG, "OnDisconnected, clear mStagesQueue");
            if(mStagesQueue!=null)
            {
                mStagesQueue.clear();
                mCurrentStage =null;

            }
            gLogger.d(TAG,"mIsDoingRoleSwitch: "+mIsDoingRoleSwitch);
            gLogger.d(TAG,"mIsDoingCommit: "+mIsDoingCommit);
            // During a commit, a disconnect is taken as the update finishing. Listeners get
            // onFotaComplete, then the host reopens when mIsReOpen is set; otherwise the flow
            // simply ends with mIsBusy false.
            if(mIsDoingCommit)
            {
                notifyAppListenerFotaComplete();
                if(mIsReOpen)
                    mAbstractHost.reopen();
                else
                    mIsBusy=false;

            }else if(mIsDoingRoleSwitch){

                notifyRHO();
                mAbstractHost.reopen();
                //the query continues in onHostInitialized()

            }else if(mIsBusy){
                mIsBusy=false;
                RacePacket.setIsFotaStarted(false);
                gLogger.d(TAG, "notifyAppListenerUnexptedDisconencted");
                notifyAppListenerUnexptedDisconencted();
            }



        }

        @Override
        public void onHostWaitingConnectable() {

        }
    };

    /**
     * Called when an accepted response did not complete the stage. It decides whether to wait for
     * late responses, release the next long-packet batch, or send the next single command.
     */
    private void actionAfterStageNotCompleted(int raceType)
    {
        gLogger.d(TAG,"actionAfterStageNotCompleted");
        // All commands are out but the stage is not complete, so a RetryTask is armed for
        // TIMEOUT_FOR_RETRY. The packet handler's earlier stopRspRelatedTimer call has already
        // cancelled any previous one.
        if (mCurrentStage.isCmdQueueEmpty()) {
            gLogger.d(TAG,"mCurrentStage.isCmdQueueEmpty()");
            //Wait for the remaining responses to come
            mTimerForRetryTask = new Timer();
            mTimerForRetryTask.schedule(new RetryTask(), TIMEOUT_FOR_RETRY);
        }
        else{

            // In long-packet mode the next batch goes out only once no response is outstanding;
            // until then the LongPacketTimer keeps watching.
            if (isLongPacketMode()) {
                gLogger.d(TAG, "WaitingRespCount ="+mCurrentStage.getWaitingRespCount());
                if (mCurrentStage.getWaitingRespCount() == 0) {
                    gLogger.d(TAG, "mCurrentStage.getWaitingRespCount() == 0");
                    stopLongPacketTimer();
                    gLogger.d(TAG, mCurrentStage.getClass().getSimpleName() + ": send next cmd");
                    mCurrentStage.pollCmdQueue();
                }
            } else if (raceType == mCurrentStage.getRespType()) {
                gLogger.d(TAG,mCurrentStage.getClass().getSimpleName()+": send next cmd");
                mCurrentStage.pollCmdQueue();
            }
        }
    }

    public void cancel() {
        cancelFota(mIsTws);
    }


    /**
     * Refused while a commit runs. Otherwise it stops the watchdogs, the current stage and the
     * queue, stores isTws for the cancel stage, and schedules CancelTask 2000 ms later. A cancel
     * already scheduled is replaced, so two calls within 2000 ms send one command.
     */
    private void cancelFota(boolean isTws) {
        gLogger.d(TAG,"cancelFota("+isTws+")");
        if(mIsDoingCommit)//Don't cancel when doing commit Command
        {
            gLogger.d(TAG, "cancelFota: mIsDoingCommit = "+mIsDoingCommit);
            return;
        }
        if(mIsDoingRoleSwitch){
            mIsCancledDuringRoleSwitch=true;
        }
        stopLongPacketTimer();
        stopRspRelatedTimer();
        if(mTimerSendCancelCmd!=null)
        {
            mTimerSendCancelCmd.cancel();
            mTimerSendCancelCmd = null;
            gLogger.d(TAG, "mTimerSendCancelCmd.cancel()");
        }

        if(mCurrentStage !=null)
        {
            gLogger.d(TAG,"stopping: "+ mCurrentStage.getClass().getSimpleName());
            mCurrentStage.stop();
        }
        if(mStagesQueue !=null)
            mStagesQueue.clear();
        mIsTws = isTws;
        // The delay runs on this Timer's thread. startSendCancelCmd then builds a one-stage plan,
        // so the cancel itself goes through the normal queue.
        mTimerSendCancelCmd = new Timer();
        gLogger.d(TAG,"mTimerSendCancelCmd delay 2000ms");
        mTimerSendCancelCmd.schedule(new CancelTask(), 2000);

    }
    public void cancelSingleFota()
    {
        cancelFota(false);

    }

    public boolean checkAgentIsRight(){
        return mIsAgentRight;
    }
    /**
     * Saves the current agent side for setAgentIsRight, which compares against it to notice that
     * the switch happened. The queue is renewed before the limit test, so on the fourth attempt
     * (counter 4) the queue is left empty, RHO_FAIL is reported and no stage starts.
     */
    public void doRoleSwitch()
    {
        gLogger.d(TAG,"doRoleSwitch()");
        mIsDeviceCancelled = false;
        mIsDoingRoleSwitch=true;
        mIsAgentRightBeforeRHO = mIsAgentRight;

        mCounterForRhoOrCommit++;

        renewStageQueue();
        if(mCounterForRhoOrCommit>3)
        {
            notifyAppListenerError("RHO more than 3 times");
            notifyErrorCode(LorvevelFotaErrorEnum.RHO_FAIL);
            return;
        }
        mStagesQueue.offer(new FotaStageRoleSwitch(this));
        startPollStagetQueue();
    }

    /**
     *  Not Implemented!
     * @param enable If File System Query is available
     */
    public  void enableFileSystemQuery(boolean enable)
    {

    }


    /**
     * Enables or disables the long packet mode.
     */
    public void enableLongPacketMode(boolean enable)
    {
        // Long-packet mode changes how commands are released and watched. It sends batches bounded
        // by mLongPacketCmdCount and guarded by LongPacketTimer, instead of one command per
        // response guarded by a RetryTask timer. notifyTransmitInterval applies the device
        // interval only in this mode.
        mIsLongPacketMode = enable;
    }
    public AbstractHost getHost() {
        return mAbstractHost;
    }

    public FotaDualSettings getFotaDualSettings() {
        return mFotaDualSettings;
    }

    public FotaSingleSettings getFotaSingleSettings()
    {
        return mFotaSingleSettings;
    }

    public InputStream getFotaInputStream() {
        return mFotaInputStream;
    }

    public InputStream getFotaInputStreamPartner() {
        return mFotaInputStreamPartner;
    }
    /**
     * Narrowing cast from long, so a size above Integer.MAX_VALUE comes back wrapped.
     */
    public int getFotaInputStreamSize()
    {
        return (int)mFotaInputStreamSize;
    }
    public int getFotaPartitionStartAddress() {
        return mFotaPartitionStartAddress;
    }

    public int getFotaPartitionStartAddressPartner() {
        return  mFotaPartitionStartAddressPartner;
    }

    /**
     * Passes the constant, via the values() array, on to FotaErrorMsg.findErrorMsg. A null
     * argument throws NullPointerException at ordinal().
     */
    public String findErrorMsg(LorvevelFotaErrorEnum errorEnum)
    {
        String ret ="Unknown Error";
        LorvevelFotaErrorEnum[] errorArray= LorvevelFotaErrorEnum.values();
        if(errorEnum.ordinal()<errorArray.length)
            ret= FotaErrorMsg.findErrorMsg(errorArray[errorEnum.ordinal()]);
        return  ret;
    }

    public void setClientSkipType(ILorvevelFotaStage.SKIP_TYPE clientSkipType) {
        mClientSkipType = clientSkipType;
    }
    public ILorvevelFotaStage.SKIP_TYPE getClientSkipType() {
        return mClientSkipType;
    }

    /**
     *
     * @param address start address for Single Fota (or Agent FOTA for TWS)
     */
    public void setFotaPartitionStartAddress(int address) {
        mFotaPartitionStartAddress=address;
    }

    public void setFotaPartitionStartAddressPartner(int address) {
        mFotaPartitionStartAddressPartner=address;
    }
    public int getFotaStagePrePollSize()
    {
        return FotaStage.getPrePollSize();
    }

    public void setFotaStagePrePollSize(int prePollSize)
    {
        FotaStage.setPrePollSize(prePollSize);
    }

    public byte getFotaStorageType() {
        return  mFotaStorageType;
    }
    public void setFotaStorageType(byte type) {
        mFotaStorageType=type;
    }

    public int getLongPacketCmdCount() {
        return mLongPacketCmdCount;
    }

    public void setLongPacketCmdCount(int count) {
        this.mLongPacketCmdCount = count;
    }

    public byte getPowerMode()
    {
        return mPowerMode;
    }

    public boolean isAdaptiveBGFOTA() {
        return mIsAdaptiveBGFOTA;
    }

    protected void handleQueriedStates()
    {

    }

    protected void handleTwsQueriedStates()
    {

    }

    /**
     *
     * @return If stages of the last FOTA task are still queued
     */
    public boolean isBusy()
    {
        // Counts only stages still waiting in the queue. The running stage has already been polled
        // out, so during the last stage of a plan this returns false, unlike mIsBusy.
        return mStagesQueue != null && mStagesQueue.size() != 0;
    }

    /**
     * Besides detecting the request (type 0x5A, id 0x1C03), this acknowledges it, stops the stage,
     * clears the queue, echoes the fields back and reports a mapped error code, all before the
     * packet handler sees true.
     */
    private boolean isDeviceCancelRequest(int raceId,byte[] packet, int raceType)
    {
        if(raceType==0x5A&&raceId==0x1C03)
        {
            gLogger.d(TAG,"isDeviceCancelRequest()");
            //Cancel Command format
            byte sender = packet[6];
            // Payload bytes 6, 7 and 8 hold the sender, recipient and reason, which are reported
            // to listeners in hex.
            byte recipient = packet[7];
            byte reason = packet[8];

            //notify application layer as error msg
            String cancelMsg = String.format("isDeviceCancelRequest: %02X, %02X, %02X",sender, recipient, reason);
            gLogger.d(TAG, cancelMsg);
            notifyAppListenerError(cancelMsg);

            //reply with 0x5B race command
            RacePacket resp = new RacePacket((byte)0x5B, 0x1C03,new byte[]{0x00});
            // The 0x5B reply with a single 0x00 byte goes out first. Then a 0x5D packet repeats
            // the three received bytes unchanged.
            mAbstractHost.send(resp.getRawFotaMode());

            //stop all FOTA stages
            if (mCurrentStage != null)
                mCurrentStage.stop();
            // Precondition: a plan has been built, since mStagesQueue is used here without a null
            // check.
            mStagesQueue.clear();



            RacePacket ind = new RacePacket(
                    (byte)0x5D, 0x1C03,
                    new byte[]{sender,recipient,reason});

            mAbstractHost.send(ind.getRawFotaMode());
            // Reasons 0x00 to 0x04 each map to their own error code, and any other value maps to
            // FotaCanceled_ByDevice_UnKnownReason. The local cancels sent with 0x01 and 0x02 use
            // the same numbering.
            switch (reason)
            {
                case (byte)0x00:
                    notifyErrorCode(LorvevelFotaErrorEnum.DEVICE_CANCELLED);
                    break;
                case (byte)0x01:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_FOTA_FAIL);
                    break;
                case (byte)0x02:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_FOTA_TIMEOUT);
                    break;
                case (byte)0x03:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_PartnerLoss);
                    break;
                case (byte)0x04:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_FOTA_NOT_ALLOWED);
                    break;
                default:
                    notifyErrorCode(LorvevelFotaErrorEnum.FotaCanceled_ByDevice_UnKnownReason);
                    break;
            }
            return true;
        }
        return false;
    }
    /**
     * Matches type 0x5A and id 0x900 only when bytes 6 and 7 give module 20 and result byte 8 is
     * 0; notifyRHOComplete then runs. Any other module or result returns false, and the packet
     * continues through the normal filters. Byte 9 is only logged.
     */
    private boolean isDeviceRhoDone(int raceId,byte[] packet, int raceType)
    {
        if(raceType==0x5A&&raceId==0x900)
        {
            gLogger.d(TAG,"isDeviceRhoDone()");
            int module = Converter.bytesToShort(packet[7],packet[6]);
            if(module!=20){
                gLogger.d(TAG, "module != 20");
                return false;
            }
            int result =packet[8];
            byte agentChannel = packet[9];
            gLogger.d(TAG,"result = "+ Converter.byte2HexStr((byte)result)
                    +", agentChannel = "+Converter.byte2HexStr(agentChannel));

            if(result==0)
            {
                notifyRHOComplete();
                return true;
            }

        }
        return false;
    }

    public boolean isLongPacketMode() {
        return mIsLongPacketMode;
    }


    /**
     * The listener loops skip null entries, which registerListener does not reject.
     */
    private void notifyAgentIsRight(boolean isRight)
    {
        gLogger.d(TAG,"agent is right?: "+isRight);
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.onAgentChannelReceived(isRight);
        }
    }

    private void notifyAppListenerCompleted(String msg)
    {
        gLogger.d(TAG,msg);
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.notifyCompleted(msg);
        }
    }
    public void notifyAppListenerError(String errorMsg)
    {
        gLogger.d(TAG,"notifyAppListenerError: "+errorMsg);
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.notifyError(errorMsg);
        }
    }
    protected void notifyAppListenerInterrupted(String msg ){
        gLogger.d(TAG,msg);
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.notifyInterrupted(msg);
        }

    }

    /**
     * The computed percentage is only logged; listeners receive the raw counts. For example, 5 of
     * 10 tasks in the current stage, 3 stages done and 14 in total give (0.5 + 3) * 100 / 14 = 25.
     */
    protected void notifyAppListenerProgress(AgentPartnerEnum progressRoleIndex, ILorvevelFotaStage currentStage, int completedTaskCount, int totalTaskCount){
        // This is float arithmetic: a zero totalTaskCount or mTotalStageCount gives Infinity or
        // NaN. The int cast turns those into Integer.MAX_VALUE or 0 instead of throwing.
        int overallProgress = (int) ((((float) completedTaskCount / totalTaskCount + (float)mCompletedStageCount)*100)/ mTotalStageCount);
        String currentStageName = currentStage.getClass().getSimpleName();
        gLogger.d(TAG,"over-all progress: "+overallProgress);
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.onProgressUpdated(currentStageName,mCompletedStageCount,mTotalStageCount,completedTaskCount,totalTaskCount);

        }

    }

    protected void notifyAppListenerFotaComplete(){
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.onFotaComplete();
        }
    }
    protected void notifyAppListenerDeviceRebooted(){}
    protected void notifyAppListenerConnected(){}
    public void notifyErrorCode(LorvevelFotaErrorEnum otaError){}
    protected void notifyRHO(){
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.onRHO();
        }


    }

    protected void notifyRHOComplete(){}

    public void notifyBatteryStatus (byte role, int batteryStatus)
    {
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.onBatteryStatusReceived(role,batteryStatus);
        }
    }
    protected void notifyAppListenerUnexptedDisconencted(){
    }

    public void notifyAppListnerStatus(String status ){
        gLogger.d(TAG,status);
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.notifyStatus(status);
        }

    }
    private void notifyClientExistence(boolean isExisting)
    {
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {

        }
    }

    protected void notifyDualAction(DualActionEnum actionEnum)
    {
        mActingDualAction=actionEnum;
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.onAvailableDualActionUpdated(actionEnum);
        }
    }
    private void notifySingleAction(SingleActionEnum actionEnum)
    {
        mActingSingleAciton = actionEnum;
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.onAvailableSingleActionUpdated(actionEnum);
        }
    }
    private void notifyStageEnum(byte role,String state,int stateCode)
    {
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.notifyStateEnum(role,state,stateCode);
        }

    }

    /**
     * In long-packet mode the interval reported by the device becomes the static poll delay on
     * FotaStage, replacing the programInterval applied at start. In normal mode it is only passed
     * on to listeners.
     */
    public void notifyTransmitInterval(byte role, short transmit_interval_ms)
    {
        gLogger.d(TAG,
                "notifyTransmitInterval role: "+role
                +", transmit_interval_ms: "+transmit_interval_ms);
        if(isLongPacketMode())
        {
            FotaStage.setDelayPollTime(transmit_interval_ms);
        }
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.onTransmitIntervalUpdated(role,transmit_interval_ms);
        }
    }

    protected void queryAfterConnected(){}

    /**
     * Six-stage pair query: agent channel, battery with arguments 0 and 1, version with arguments
     * 0 and 1, then the TWS state query.
     */
    public void queryDualFotaInfo()
    {
        mIsDeviceCancelled = false;
        gLogger.d(TAG,"queryDualFotaInfo");
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_CheckAgentChannel(this));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this,(byte)0x00));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this,(byte)0x01));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte)0));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte)1));
        mStagesQueue.offer(new FotaStage_00_TwsQueryState(this));
        startPollStagetQueue();
    }

    /**
     * Stores the threshold in mBatteryThrd, then builds the same plan.
     */
    public void queryDualFotaInfo(int batteryThreshold)
    {
        mBatteryThrd = batteryThreshold;
        queryDualFotaInfo();
    }
    /**
     * Single-device counterpart with three stages: battery and version with argument 0, then the
     * state query.
     */
    public void querySingleFotaInfo()
    {
        mIsDeviceCancelled = false;
        gLogger.d(TAG,"querySingleFotaInfo");
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this,(byte)0x00));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this,(byte)0));
        mStagesQueue.offer(new FotaStage_00_QueryState(this));
        startPollStagetQueue();
    }

    public void querySingleFotaInfo(int batteryThreshold)
    {
        mBatteryThrd = batteryThreshold;
        querySingleFotaInfo();
    }
    /**
     * Clears RacePacket's started state first, so the packet handler stops applying its 0x10
     * filter to the replies.
     */
    public void getSingleFwVersion()
    {
        mIsDeviceCancelled = false;
        gLogger.d(TAG,"getSingleFwVersion");
        renewStageQueue();

        RacePacket.setIsFotaStarted(false);

        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this,AgentPartnerEnum.AGENT.getId()));
        startPollStagetQueue();
    }
    public void getTwsFwVersion()
    {
        mIsDeviceCancelled = false;
        gLogger.d(TAG,"getTwsFwVersion");
        renewStageQueue();

        RacePacket.setIsFotaStarted(false);

        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this,AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this,AgentPartnerEnum.PARTNER.getId()));
        startPollStagetQueue();
    }

    /**
     * Builds a new queue holding the remaining stages, in their order, minus those the current
     * stage lists for this type. Draining mStagesQueue leaves the old queue empty. If the stage
     * lists nothing, the old queue is returned untouched. mCurrentStage must be non-null.
     */
    Queue<ILorvevelFotaStage> reGenStageQueue(ILorvevelFotaStage.SKIP_TYPE type)
    {
        gLogger.d(TAG,"reGenStageQueue()");
        Queue<ILorvevelFotaStage> newStageQueue = new ConcurrentLinkedQueue<>();
        LinkedList<FotaStage> stagesForSkip;
        ILorvevelFotaStage tmp;
        stagesForSkip  = mCurrentStage.getStagesForSkip(type);
        if(stagesForSkip==null)
        {
            return mStagesQueue;
        }else{
            while(mStagesQueue.size()>0)
            {
                tmp = mStagesQueue.poll();
                // Membership uses LinkedList.contains, that is equals. The plans register the same
                // stage instances they queue, so those objects are found.
                if(!stagesForSkip.contains(tmp))
                {
                    newStageQueue.add(tmp);
                }
            }
            return newStageQueue;
        }
    }
    public void registerListener(OnLorvevelFotaStatusClientAppListener appListener){
        mAppLayerListeners.add(appListener);
    }

    /**
     * Empties the old queue and resets the completed count only when an old queue exists, then
     * always starts a fresh queue.
     */
    protected void renewStageQueue()
    {
        gLogger.d(TAG,"renewStageQueue()");
        if(mStagesQueue!=null) {
            mStagesQueue.clear();
            mCompletedStageCount = 0;
        }
        mStagesQueue = new ConcurrentLinkedQueue<>();

    }

    /**
     * The recipient byte is 3 for a pair and 1 for a single device, after a leading 0x07. Clearing
     * the commit and role-switch flags keeps a following disconnect from being read as completion
     * or a switch. The command is sent directly, not through a stage.
     */
    private void sendCancelCmdByReason(byte reason)
    {
        byte reciptient;
        if(mIsTws)
            reciptient=3;
        else
            reciptient=1;
        mIsDoingRoleSwitch=false;
        mIsDoingCommit=false;
        RacePacket cancelCmd = new RacePacket((byte)0x5A,0x1C03,new byte[]{0x07,reciptient,reason});
        mAbstractHost.send(cancelCmd.getRawFotaMode());
    }
    /**
     * Both arrays need at least two bytes, low byte first. Listeners get the hex string and the
     * 16-bit code, the fields store the same value, and only then does handleTwsQueriedStates run,
     * so an override sees the new states.
     */
    public void setAgentClientFotaState(byte[] agentFotaState,byte[] clientFotaState)
    {
        String stateEnum =  Converter.byte2HexStr(agentFotaState);
        gLogger.d(TAG,"RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: "+stateEnum);
        notifyStageEnum(AgentPartnerEnum.AGENT.getId(),stateEnum,Converter.bytesToU16(agentFotaState[1],agentFotaState[0]));

        stateEnum =  Converter.byte2HexStr(clientFotaState);
        gLogger.d(TAG,"RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: "+stateEnum);
        notifyStageEnum(AgentPartnerEnum.PARTNER.getId(),stateEnum,Converter.bytesToU16(clientFotaState[1],clientFotaState[0]));
        // For example, bytes {0x34, 0x12} give 0x34 | (0x12 << 8) = 0x1234. Masking with 0xFF
        // keeps a negative byte from spreading sign bits.
        mAgentFotaState = (agentFotaState[0] & 0xFF) | ((agentFotaState[1] & 0xFF) << 8);
        mPartnerFotaState = (clientFotaState[0] & 0xFF) | ((clientFotaState[1] & 0xFF) << 8);

        handleTwsQueriedStates();
    }

    /**
     * During a role switch, a change from the side saved in doRoleSwitch counts as the switch
     * finishing. The flag is cleared before notifyRHOComplete, so a later disconnect is no longer
     * read as a switch.
     */
    public void setAgentIsRight(boolean isRight)
    {
        mIsAgentRight = isRight;
        if(mIsDoingRoleSwitch &&mIsAgentRightBeforeRHO != mIsAgentRight)
        {
            mIsDoingRoleSwitch = false;
            notifyRHOComplete();
        }
        notifyAgentIsRight(isRight);
    }

    /**
     * Converts the raw bytes with Converter.hexToAsciiString and reports them under the AGENT id.
     * setClientVersion does the same under the PARTNER id.
     */
    public void setAgentVersion(byte[] version) {

        mAgentVersion = Converter.hexToAsciiString(version);
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.onVersionReceived(AgentPartnerEnum.AGENT.getId(),mAgentVersion);
        }
    }

    public void setClientVersion(byte[] version) {
        mClientVersion = Converter.hexToAsciiString(version);
        for (OnLorvevelFotaStatusClientAppListener listener: mAppLayerListeners) {
            if(listener!=null)
                listener.onVersionReceived(AgentPartnerEnum.PARTNER.getId(),mClientVersion);
        }
    }

    public void setFlashOperationAllowed(boolean allowed) {
        this.mIsFlashOperationAllowed = allowed;
    }

    public void setFotaPartitionLength(int partitionLength) {
        mFotaPartitionLength = partitionLength;
    }

    public int getFotaPartitionLength()
    {
        return mFotaPartitionLength;
    }
    public void setFotaPartitionLengthPartner(int partitionLength) {
        mFotaPartitionLengthPartner = partitionLength;
    }
    public int getFotaPartitionLengthPartner()
    {
        return mFotaPartitionLengthPartner;
    }
    /**
     * Single-device state, decoded the same low-byte-first way as in setAgentClientFotaState and
     * stored in mHistoryState before handleQueriedStates runs.
     */
    public void setHistoryState(byte[] queryState) {
        String stateEnum =  Converter.byte2HexStr(queryState);
        gLogger.d(TAG,"RACE_FOTA_QUERY_STATE resp state: "+stateEnum);
        notifyStageEnum(AgentPartnerEnum.AGENT.getId(),stateEnum,Converter.bytesToU16(queryState[1],queryState[0]));

        mHistoryState = (queryState[0] & 0xFF) | ((queryState[1] & 0xFF) << 8);

        handleQueriedStates();
    }

    /**
     * Sets the delay between polled commands
     * @param ms delay in milliseconds
     */
    public void setLongPacketCmdDelay(int ms)
    {
        // This is a static value on FotaStage. Start methods overwrite it with programInterval,
        // and notifyTransmitInterval overwrites it with the device interval in long-packet mode.
        FotaStage.setDelayPollTime(ms);
    }
    /**
     * Writes into the current settings objects. Start methods that take a settings argument
     * replace the matching object and copy that argument's page count into
     * FotaStage.gPageCountOfWriteCmd, so a value set here is lost unless it is carried in the
     * argument.
     */
    public void setPageCountOfEachWriteCmd(int pageCount)
    {
        mFotaSingleSettings.pageCountOfWriteFlashCmd = pageCount;
        mFotaDualSettings.pageCountOfWriteFlashCmd = pageCount;
    }

    /**
     * @param partitionId the partition ID
     */
    public void setPartitionId(byte partitionId) {
        mPartitionId = partitionId;
    }


    /**
     * All FotaStage statics are set from settings before the null check, so a null agent array
     * throws IllegalArgumentException after those statics have changed. Otherwise both arrays are
     * wrapped in streams and the 19-stage pair Ext plan starts.
     */
    public void startDualFotaExt(byte[] agentRawStream, byte[] partnerRawStream,FotaDualSettings settings,int extReadLen)
        throws IllegalArgumentException
    {


        mIsDeviceCancelled = false;
        gLogger.d(TAG,"startDualFotaExt Ver:3.0.4.2021102210");
        mFotaDualSettings = settings;
        FotaStage.setDelayPollTime(mFotaDualSettings.programInterval);
        FotaStage.setPrePollSize(mFotaDualSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = mFotaDualSettings.pageCountOfWriteFlashCmd;
        FotaStage.setExtReadPartLen(extReadLen);


        if(agentRawStream==null)
        {
            throw new IllegalArgumentException("file null");
        }

        mFotaInputStream = new ByteArrayInputStream(agentRawStream);
        if(partnerRawStream!=null)
        {
            mFotaInputStreamPartner = new ByteArrayInputStream(partnerRawStream);
        }else{
            // With no partner image, both sides read the same bytes, each through its own stream.
            mFotaInputStreamPartner = new ByteArrayInputStream(agentRawStream);//partner device = agent device
        }
        startTwsResumableEraseFotaV2StorageExt();



    }
    /**
     * Precondition: the queue holds at least one stage, or start() is called on null. Records the
     * total before polling, resets the completed count, sets busy and starts the first stage; the
     * packet handler starts the later ones.
     */
    protected void startPollStagetQueue()
    {
        gLogger.d(TAG,"startPollStagetQueue()");
        mIsBusy=true;
        mTotalStageCount = mStagesQueue.size();
        mCompletedStageCount = 0;
        gLogger.d(TAG,"mStagesQueue.poll()");
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }
    /**
     * Starts the response timer with the timeout of the current stage
     * @return true if there is a current stage
     */
    public boolean startRspTimer()
    {
        // Uses the stage's own timeout. Returns false and arms nothing when no stage is running.
        boolean ret = false;
        if(mCurrentStage!=null)
        {
            startRspTimer(mCurrentStage.getRspTimeoutMs());
            ret =true;
        }
        return ret;
    }
    //Start custom timeout
    protected void startRspTimer(int timeoutMs)
    {
        // Any earlier response or retry timer is cancelled first. If the lock cannot be had within
        // 3000 ms, no timer is armed. The inner stop call re-enters the same reentrant lock, and
        // each finally releases one hold.
        try {
            if (mUnfairTimerLocker.tryLock() || mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                stopRspRelatedTimer();
                gLogger.d(TAG,"startRespTimer: "+timeoutMs);
                mTimerForRspTimeout = new Timer();
                mTimerForRspTimeout.schedule(new RetryTask(), timeoutMs);
            }
        }catch(Exception e)
        {
            gLogger.e(e);
        }finally {
            if (mUnfairTimerLocker.isHeldByCurrentThread()) {
                mUnfairTimerLocker.unlock();
            }
        }

    }
    /**
     * Cancels both Timer-based watchdogs under the timer lock. If that lock cannot be had within
     * 3000 ms, both watchdogs are left running.
     */
    void stopRspRelatedTimer()
    {
        gLogger.d(TAG,"stopRspRelatedTimer");
        try {
            if (mUnfairTimerLocker.tryLock() || mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mTimerForRetryTask != null) {
                    mTimerForRetryTask.cancel();
                    mTimerForRetryTask = null;
                    gLogger.d(TAG, "mTimerForRetryTask.cancel()");
                }
                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                    gLogger.d(TAG, "mTimerForRspTimeout.cancel()");
                }
            }
        }catch(Exception e) {
        gLogger.e(e);
        }finally{
            if (mUnfairTimerLocker.isHeldByCurrentThread()) {
                mUnfairTimerLocker.unlock();
            }
        }

    }

    /**
     * Single-device plan of 14 stages in this order: inquiry, start, transmit-interval query,
     * erase-status check, compare, start transaction, state 0x200, erase, 0x201, 0x210, program,
     * integrity check, 0x211 and the state query.
     */
    public void startResumableEraseProgramFotaV2Storage()
    {
        mIsDeviceCancelled = false;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_InquiryFota(this));//Query
        mStagesQueue.offer(new FotaStage_00_Start(this,false));//FOTA Start
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));
        FotaStage getPartitionEraseStatus = new FotaStage_13_GetPartitionEraseStatusStorage(this);
        FotaStage comparePartitionV2 = new FotaStage_14_ComparePartitionV2Storage(this);
        FotaStage writeState_eraseStart = new FotaStage_WriteState(this,0x200);
        FotaStage diffFlashPartitionErase = new FotaStage_11_DiffFlashPartitionEraseStorage(this);
        FotaStage writeState_eraseComplete = new FotaStage_WriteState(this,0x201);
        FotaStage writeState_writeStart = new FotaStage_WriteState(this,0x210);
        FotaStage programDiffFota = new FotaStage_12_ProgramDiffFotaStorage(this);
        FotaStage checkIntegrity = new FotaStage_04_CheckIntegrity(this,(byte)0);
        FotaStage writeState_integrityCheckSuccess = new FotaStage_WriteState(this,0x211);

        FotaStage queryState = new FotaStage_00_QueryState(this);
        //prepare the skipping
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages,comparePartitionV2);
        // The erase-status stage can drop just the compare (Compare_stages), or the compare, state
        // 0x200 and erase (CompareErase_stages). The compare stage can drop 0x200 and erase
        // (Erase_stages), or those plus 0x201, 0x210 and program (All_stages), leaving start
        // transaction, integrity check, 0x211 and the query.
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,comparePartitionV2);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,writeState_eraseStart);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,diffFlashPartitionErase);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,writeState_eraseStart);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,diffFlashPartitionErase);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_eraseStart);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,diffFlashPartitionErase);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_eraseComplete);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_writeStart);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,programDiffFota);

        mStagesQueue.offer(getPartitionEraseStatus);
        mStagesQueue.offer(comparePartitionV2);//conditional skip
        mStagesQueue.offer(new FotaStage_01_StartTranscation(this));
        mStagesQueue.offer(writeState_eraseStart);
        mStagesQueue.offer(diffFlashPartitionErase);
        mStagesQueue.offer(writeState_eraseComplete);
        mStagesQueue.offer(writeState_writeStart);
        mStagesQueue.offer(programDiffFota);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(writeState_integrityCheckSuccess);
        mStagesQueue.offer(queryState);
        startPollStagetQueue();
    }

    /**
     * Same order and skip wiring as startResumableEraseProgramFotaV2Storage, but with the Ext
     * erase-status and compare stages. It does not reset mIsDeviceCancelled itself, so its callers
     * do.
     */
    public void startResumableEraseProgramFotaV2StorageExt()
    {
        gLogger.d(TAG,"startResumableEraseProgramFotaV2StorageExt");
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_InquiryFota(this));//Query
        mStagesQueue.offer(new FotaStage_00_Start(this,false));//FOTA Start
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));
        FotaStage getPartitionEraseStatus = new FotaStage_13_GetPartitionEraseStatusStorageExt(this);
        FotaStage comparePartitionV2 = new FotaStage_14_ComparePartitionV2StorageExt(this);
        FotaStage writeState_eraseStart = new FotaStage_WriteState(this,0x200);
        FotaStage diffFlashPartitionErase = new FotaStage_11_DiffFlashPartitionEraseStorage(this);
        FotaStage writeState_eraseComplete = new FotaStage_WriteState(this,0x201);
        FotaStage writeState_writeStart = new FotaStage_WriteState(this,0x210);
        FotaStage programDiffFota = new FotaStage_12_ProgramDiffFotaStorage(this);
        FotaStage checkIntegrity = new FotaStage_04_CheckIntegrity(this,(byte)0);
        FotaStage writeState_integrityCheckSuccess = new FotaStage_WriteState(this,0x211);

        FotaStage queryState = new FotaStage_00_QueryState(this);
        //prepare the skipping
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages,comparePartitionV2);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,comparePartitionV2);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,writeState_eraseStart);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,diffFlashPartitionErase);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,writeState_eraseStart);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,diffFlashPartitionErase);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_eraseStart);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,diffFlashPartitionErase);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_eraseComplete);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_writeStart);
        comparePartitionV2.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,programDiffFota);

        mStagesQueue.offer(getPartitionEraseStatus);
        mStagesQueue.offer(comparePartitionV2);//conditional skip
        mStagesQueue.offer(new FotaStage_01_StartTranscation(this));
        mStagesQueue.offer(writeState_eraseStart);
        mStagesQueue.offer(diffFlashPartitionErase);
        mStagesQueue.offer(writeState_eraseComplete);
        mStagesQueue.offer(writeState_writeStart);
        mStagesQueue.offer(programDiffFota);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(writeState_integrityCheckSuccess);
        mStagesQueue.offer(queryState);
        startPollStagetQueue();
    }

    /**
     * Builds a one-stage plan around FotaStage_06_Cancel. If that stage times out, retryAction
     * reports USER_CANCELED instead of retrying.
     */
    public void startSendCancelCmd(byte reason)
    {
        gLogger.d(TAG,"startSendCancelCmd()");
        mIsDeviceCancelled = false;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_06_Cancel(this,mIsTws,reason));
        startPollStagetQueue();
    }

    /**
     * Marks the commit before the stage starts, so cancelFota is refused and a disconnect is read
     * as completion. It sets the total directly and, unlike startPollStagetQueue, leaves mIsBusy
     * unchanged.
     */
    public void startSingleCommit()
    {
        gLogger.d(TAG,"startSingleCommit()");
        mIsDeviceCancelled = false;
        mIsDoingCommit = true;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_05_Commit(this));
        mTotalStageCount = mStagesQueue.size();
        gLogger.d(TAG,"mStagesQueue.poll()");
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
        mCounterForRhoOrCommit++;
    }

    /**
     * Commit command preceded by a battery query
     */
    public void startSingleCommit(int batteryThrd)
    {
        // A battery query with argument 0 runs before the commit. batteryThrd goes only to the
        // log; mBatteryThrd and the settings keep their values.
        gLogger.d(TAG,"startSingleCommit(): batteryThrd= "+batteryThrd);
        mIsDeviceCancelled = false;
        mIsDoingCommit = true;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this,(byte)0x00));
        FotaStage commit = new FotaStage_05_Commit(this);
        mStagesQueue.offer(commit);
        mTotalStageCount = mStagesQueue.size();
        gLogger.d(TAG,"mStagesQueue.poll()");
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
        mCounterForRhoOrCommit++;
    }
    /**
     * The previous agent stream is closed first. If the file is missing, listeners get the error
     * and no plan starts, and mFotaInputStream still refers to the closed stream.
     */
    public void startSingleFotaExt(String filePath, FotaSingleSettings settings, int extReadLen)
    {
        mIsDeviceCancelled = false;
        gLogger.d(TAG,"startSingleFotaExt Ver:3.0.4.2021102210");
        mFotaSingleSettings = settings;
        FotaStage.setDelayPollTime(mFotaSingleSettings.programInterval);
        FotaStage.setPrePollSize(mFotaSingleSettings.programSlidingWindow);
        FotaStage.setExtReadPartLen(extReadLen);
        FotaStage.gPageCountOfWriteCmd = mFotaSingleSettings.pageCountOfWriteFlashCmd;

        try {
            if (mFotaInputStream != null) mFotaInputStream.close();
        } catch (IOException ex) {
            gLogger.e(ex);
        }
        try {
            mFotaInputStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            notifyAppListenerError(e.getMessage());
            return;
        }

        startResumableEraseProgramFotaV2StorageExt();
    }
    /**
     * Unlike the Ext variants, this sets no extReadLen and runs the non-Ext plan. The settings are
     * applied before the null check.
     */
    public void startSingleFota(byte[] rawStream,FotaSingleSettings settings) {

        mFotaSingleSettings = settings;
        FotaStage.setDelayPollTime(mFotaSingleSettings.programInterval);
        FotaStage.setPrePollSize(mFotaSingleSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = mFotaSingleSettings.pageCountOfWriteFlashCmd;

        if(rawStream==null)
        {
            throw new IllegalArgumentException("file null");
        }

        mFotaInputStream = new ByteArrayInputStream(rawStream);

        startResumableEraseProgramFotaV2Storage();
    }

    public void startSingleFotaExt(byte[] rawStream, FotaSingleSettings settings, int extReadLen) {
        mIsDeviceCancelled = false;
        gLogger.d(TAG,"startSingleFotaExt Ver:3.0.4.2021102210");
        mFotaSingleSettings = settings;
        FotaStage.setDelayPollTime(mFotaSingleSettings.programInterval);
        FotaStage.setPrePollSize(mFotaSingleSettings.programSlidingWindow);
        FotaStage.setExtReadPartLen(extReadLen);
        FotaStage.gPageCountOfWriteCmd = mFotaSingleSettings.pageCountOfWriteFlashCmd;

        if(rawStream==null)
        {
            throw new IllegalArgumentException("file null");
        }
        mFotaInputStream = new ByteArrayInputStream(rawStream);
        startResumableEraseProgramFotaV2StorageExt();
    }


    /**
     * Pair counterpart of startSingleCommit, using FotaStageTwsCommit with the same flag and
     * counter handling.
     */
    public void startTwsCommit()
    {
        gLogger.d(TAG,"startTwsCommit()");
        mIsDeviceCancelled = false;
        mIsDoingCommit = true;
        renewStageQueue();
        mStagesQueue.offer(new FotaStageTwsCommit(this));
        mTotalStageCount = mStagesQueue.size();
        gLogger.d(TAG,"mStagesQueue.poll()");
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
        mCounterForRhoOrCommit++;
    }

    /**
     * For commit command with customized threshold
     *
     */
    public void startTwsCommit(int batteryThrd)
    {
        // Stores batteryThrd in the dual settings and queries the battery with arguments 0 and 1
        // before the commit stage, making a three-stage plan.
        gLogger.d(TAG,"startTwsCommit(): batteryThrd= "+batteryThrd);
        mIsDeviceCancelled = false;
        mIsDoingCommit = true;
        mFotaDualSettings.batteryThreshold = batteryThrd;
        renewStageQueue();
        //we add a step to query the battery status
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this,(byte)0x00));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this,(byte)0x01));
        FotaStage stage = new FotaStageTwsCommit(this);
        mStagesQueue.offer(stage);
        mTotalStageCount = mStagesQueue.size();
        gLogger.d(TAG,"mStagesQueue.poll()");
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
        mCounterForRhoOrCommit++;
    }
    /**
     * Pair plan of 17 stages: partition query, start, transmit-interval query, erase status,
     * compare, local and TWS start transaction, local and TWS state 0x300, erase, local and TWS
     * 0x301, 0x310, program, integrity check with argument 0, 0x311 and the TWS state query.
     */
    public void startTwsResumableEraseFotaV2Storage()
    {
        gLogger.d(TAG,"startTwsResumableEraseFotaV2Storage Ver:3.0.4.2021102210");
        mIsDeviceCancelled = false;
        renewStageQueue();//clear firstly
        mStagesQueue.offer(new FotaStageTwsQueryPartition(this));
        mStagesQueue.offer(new FotaStage_00_Start(this,true));
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));
        FotaStage getPartitionEraseStatus = new FotaStage_23_TwsGetPartitionEraseStatusStorage(this);
        FotaStage comparePartition = new FotaStage_24_TwsComparePartitionV2Storage(this);
        FotaStage startTranscation =  new FotaStage_01_StartTranscation(this);
        FotaStage twsStartTranscation = new FotaStage_01_TwsStartTranscation(this);
        FotaStage writeState_eraseStart = new FotaStage_WriteState(this,0x300);
        FotaStage twsWriteState_eraseStart = new FotaStageTwsWriteState(this,0x300);
        FotaStage diffFlashPartitionErase = new FotaStage_21_TwsDiffFlashPartitionEraseStorage(this);
        FotaStage writeState_eraseComplete = new FotaStage_WriteState(this,0x301);
        FotaStage twsWriteState_eraseComplete = new FotaStageTwsWriteState(this,0x301);
        FotaStage writeState_writeStart = new FotaStage_WriteState(this,0x310);
        FotaStage programDiffFota = new FotaStage_22_TwsProgramDiffFotaStorage(this);

        FotaStage checkIntegrity = new FotaStage_04_CheckIntegrity(this,(byte)0);
        FotaStage writeState_integrityCheckSuccess = new FotaStage_WriteState(this,0x311);


        FotaStage queryState = new FotaStage_00_TwsQueryState(this);
        //prepare the skipping
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages,comparePartition);
        // From erase status, Compare_stages drops the compare plus the local start transaction and
        // the local 0x300 and 0x301 states. CompareErase_stages drops the compare, erase, the TWS
        // start transaction, and both the local and TWS 0x300 and 0x301 states.
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages,startTranscation);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages,writeState_eraseStart);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages,writeState_eraseComplete);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,comparePartition);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,twsStartTranscation);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,writeState_eraseStart);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,twsWriteState_eraseStart);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,diffFlashPartitionErase);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,writeState_eraseComplete);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,twsWriteState_eraseComplete);

        // From compare, Erase_stages drops the TWS start transaction, erase, and both sides' 0x300
        // and 0x301 states. Client_Erase_stages drops only the three TWS ones. All_stages drops
        // the same as Erase_stages plus 0x310 and program.
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,twsStartTranscation);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,writeState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,twsWriteState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,diffFlashPartitionErase);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,writeState_eraseComplete);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,twsWriteState_eraseComplete);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages,twsStartTranscation);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages,twsWriteState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages,twsWriteState_eraseComplete);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,twsStartTranscation);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,twsWriteState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,diffFlashPartitionErase);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_eraseComplete);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,twsWriteState_eraseComplete);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_writeStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,programDiffFota);

        // Sinlge_StateUpdate_stages drops the local start transaction and the local 0x300 and
        // 0x301 states. The packet handler rebuilds the queue for this type only when the list is
        // non-null.
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages,startTranscation);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages,writeState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages,writeState_eraseComplete);

        mStagesQueue.offer(getPartitionEraseStatus);
        mStagesQueue.offer(comparePartition);//conditional skip
        mStagesQueue.offer(startTranscation);
        mStagesQueue.offer(twsStartTranscation);
        mStagesQueue.offer(writeState_eraseStart);
        mStagesQueue.offer(twsWriteState_eraseStart);
        mStagesQueue.offer(diffFlashPartitionErase);
        mStagesQueue.offer(writeState_eraseComplete);
        mStagesQueue.offer(twsWriteState_eraseComplete);
        mStagesQueue.offer(writeState_writeStart);
        mStagesQueue.offer(programDiffFota);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(writeState_integrityCheckSuccess);
        mStagesQueue.offer(queryState);
        startPollStagetQueue();
    }


    public void unregisterListener(OnLorvevelFotaStatusClientAppListener appListener){
        mAppLayerListeners.remove(appListener);
    }


    /**
     * Replaces any running watchdog thread with a new one under the long-packet lock; the stop
     * call re-enters that lock.
     */
    public void startLongPacketTimer(){
        gLogger.d(TAG,"startLongPacketTimer()");


        try {
            if (mUnfairLongPktTimerLocker.tryLock() || mUnfairLongPktTimerLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                stopLongPacketTimer();
                mTimerForLongPacket = new LongPacketTimer();
                mTimerForLongPacket.start();
            }
        }catch(Exception e){
            gLogger.e(e);
        }finally{
            if (mUnfairLongPktTimerLocker.isHeldByCurrentThread()) {
                mUnfairLongPktTimerLocker.unlock();
            }
        }


    }

    /**
     * Only a live thread is flagged and cleared. A finished thread object stays in the field until
     * the next start replaces it.
     */
    public void stopLongPacketTimer(){

        gLogger.d(TAG,"stopLongPacketTimer()");
        try {

            if (mUnfairLongPktTimerLocker.tryLock() || mUnfairLongPktTimerLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mTimerForLongPacket != null&&mTimerForLongPacket.isAlive()) {
                    mTimerForLongPacket.interrupt();
                    mTimerForLongPacket = null;
                    gLogger.d(TAG,"mTimerForLongPacket = null");
                }
            }
        }catch(Exception e){
            gLogger.e(e);
        }finally{

            if (mUnfairLongPktTimerLocker.isHeldByCurrentThread()) {
                mUnfairLongPktTimerLocker.unlock();
            }
        }
    }



    /**
     * Closes both previous streams, then opens the agent file and either the partner file or, with
     * no partner path, the agent file a second time. A missing file reports the error and starts
     * nothing. The FotaStage statics are applied before the null path check.
     */
    public void startDualFotaExt(String agentFilePath, String partnerFilePath, FotaDualSettings settings,int extReadLen)
        throws IllegalArgumentException
    {

        gLogger.d(TAG,"startDualFotaExt Ver:3.0.4.2021102210");
        gLogger.d(TAG,"agentFilePath:"+agentFilePath);
        gLogger.d(TAG,"partnerFilePath:"+partnerFilePath);
        mFotaDualSettings = settings;
        mIsDeviceCancelled = false;
        FotaStage.setDelayPollTime(mFotaDualSettings.programInterval);
        FotaStage.setPrePollSize(mFotaDualSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = mFotaDualSettings.pageCountOfWriteFlashCmd;
        FotaStage.setExtReadPartLen(extReadLen);

        if(agentFilePath==null)
        {
            throw new IllegalArgumentException("file path null");
        }

        gLogger.d(TAG, "fota bin: "+agentFilePath);
        try {
            if (mFotaInputStream != null) mFotaInputStream.close();
            if (mFotaInputStreamPartner != null) mFotaInputStreamPartner.close();
        } catch (IOException ex) {
            gLogger.e(ex);
        }
        try {
            mFotaInputStream = new FileInputStream(new File(agentFilePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            notifyAppListenerError(e.getMessage());
            return;
        }
        if(partnerFilePath!=null) {
            try {
                mFotaInputStreamPartner = new FileInputStream(new File(partnerFilePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The partner open failed, so the agent stream just opened is closed before
                // returning.
                try {
                    mFotaInputStream.close();
                } catch (IOException ex) {
                    gLogger.e(ex);
                }
                notifyAppListenerError(e.getMessage());
                return;
            }
        }else{
            try {
                mFotaInputStreamPartner = new FileInputStream(new File(agentFilePath));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyAppListenerError(e.getMessage());
                return;
            }
        }
        startTwsResumableEraseFotaV2StorageExt();

    }

    /**
     * Pair Ext plan of 19 stages. It follows startTwsResumableEraseFotaV2Storage but uses the Ext
     * erase-status and compare stages, and adds a second integrity check (argument 1) and the TWS
     * 0x311 state after the local 0x311. It does not reset mIsDeviceCancelled.
     */
    public void startTwsResumableEraseFotaV2StorageExt()
    {
        gLogger.d(TAG,"startTwsResumableEraseFotaV2StorageExt");
        renewStageQueue();
        mStagesQueue.offer(new FotaStageTwsQueryPartition(this));
        mStagesQueue.offer(new FotaStage_00_Start(this,true));
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));
        FotaStage getPartitionEraseStatus = new FotaStage_23_TwsGetPartitionEraseStatusStorageExt(this);
        FotaStage comparePartition = new FotaStage_24_TwsComparePartitionV2StorageExt(this);
        FotaStage startTranscation =  new FotaStage_01_StartTranscation(this);
        FotaStage twsStartTranscation = new FotaStage_01_TwsStartTranscation(this);
        FotaStage writeState_eraseStart = new FotaStage_WriteState(this,0x300);
        FotaStage twsWriteState_eraseStart = new FotaStageTwsWriteState(this,0x300);
        FotaStage diffFlashPartitionErase = new FotaStage_21_TwsDiffFlashPartitionEraseStorage(this);
        FotaStage writeState_eraseComplete = new FotaStage_WriteState(this,0x301);
        FotaStage twsWriteState_eraseComplete = new FotaStageTwsWriteState(this,0x301);
        FotaStage writeState_writeStart = new FotaStage_WriteState(this,0x310);
        FotaStage programDiffFota = new FotaStage_22_TwsProgramDiffFotaStorage(this);

        FotaStage checkIntegrity = new FotaStage_04_CheckIntegrity(this,(byte)0);
        FotaStage writeState_integrityCheckSuccess = new FotaStage_WriteState(this,0x311);
        FotaStage checkIntegrityPartner = new FotaStage_04_CheckIntegrity(this,(byte)1);
        FotaStage twsWriteState_integrityCheckSuccess = new FotaStageTwsWriteState(this,0x311);

        FotaStage queryState = new FotaStage_00_TwsQueryState(this);
        //prepare the skipping
        checkIntegrity.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages,checkIntegrityPartner);
        // With WritePartnerStateCheckIntegrity_stages, the first integrity check drops the second
        // check and the TWS 0x311 state, while the second check drops only the TWS 0x311 state.
        checkIntegrity.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages,twsWriteState_integrityCheckSuccess);
        checkIntegrityPartner.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages,twsWriteState_integrityCheckSuccess);

        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages,comparePartition);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages,startTranscation);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages,writeState_eraseStart);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages,writeState_eraseComplete);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,comparePartition);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,twsStartTranscation);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,writeState_eraseStart);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,twsWriteState_eraseStart);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,diffFlashPartitionErase);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,writeState_eraseComplete);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages,twsWriteState_eraseComplete);

        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,twsStartTranscation);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,writeState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,twsWriteState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,diffFlashPartitionErase);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,writeState_eraseComplete);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages,twsWriteState_eraseComplete);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages,twsStartTranscation);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages,twsWriteState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages,twsWriteState_eraseComplete);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,twsStartTranscation);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,twsWriteState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,diffFlashPartitionErase);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_eraseComplete);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,twsWriteState_eraseComplete);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,writeState_writeStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages,programDiffFota);

        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages,startTranscation);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages,writeState_eraseStart);
        comparePartition.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages,writeState_eraseComplete);

        mStagesQueue.offer(getPartitionEraseStatus);
        mStagesQueue.offer(comparePartition);//conditional skip
        mStagesQueue.offer(startTranscation);
        mStagesQueue.offer(twsStartTranscation);
        mStagesQueue.offer(writeState_eraseStart);
        mStagesQueue.offer(twsWriteState_eraseStart);
        mStagesQueue.offer(diffFlashPartitionErase);
        mStagesQueue.offer(writeState_eraseComplete);
        mStagesQueue.offer(twsWriteState_eraseComplete);
        mStagesQueue.offer(writeState_writeStart);
        mStagesQueue.offer(programDiffFota);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(writeState_integrityCheckSuccess);
        mStagesQueue.offer(checkIntegrityPartner);
        mStagesQueue.offer(twsWriteState_integrityCheckSuccess);
        mStagesQueue.offer(queryState);
        startPollStagetQueue();
    }

    /**
     * Handles a timeout of the current stage. It does nothing when the host is closed or no stage
     * runs. A timed-out cancel stage is treated as a finished user cancel. At the retry limit the
     * flow is cancelled with reason 0x02; otherwise the scheduler is released and the stage's
     * commands are sent again.
     */
    private void retryAction() {
        gLogger.d(TAG,"retryAction()");
        if (!mAbstractHost.isOpened()) {
            gLogger.d(TAG,"disconnected");
            return;
        }
        if (mCurrentStage == null) {
            gLogger.d(TAG,"mCurrentStage is null");
            return;
        }
        try{
            if(mCurrentStage instanceof FotaStage_06_Cancel)
            {
                notifyAppListenerError("FOTA Cancelled by User");
                notifyErrorCode(LorvevelFotaErrorEnum.USER_CANCELED);
                mAbstractHost.unlockScheduler("LorvevelFOTA");
                mIsBusy = false;
                return;
            }
            // Reason 0x02 is the value the device-cancel switch maps to
            // Device_Cancelled_FOTA_TIMEOUT.
            if (mCurrentStage.isRetryUpToLimit()) {
                notifyAppListenerError(mCurrentStage.getClass().getSimpleName()+" retry failed");
                notifyErrorCode(LorvevelFotaErrorEnum.CMD_RETRY_FAIL);
                sendCancelCmdByReason((byte) 0x02);//FOTA Timeout
                mAbstractHost.unlockScheduler("LorvevelFOTA");
                mIsBusy = false;
            } else {
                //re-send the commands of the current stage
                mAbstractHost.unlockScheduler("LorvevelFOTA");
                mCurrentStage.prePoolCmdQueue();
            }
        }catch(Exception e){
            gLogger.e(e);
        }

    }




    /**
     * Polling watchdog for long-packet mode. Every 2 ms it checks its flag, the link and the
     * stage. At the end of each TIMEOUT_LONG_PACKET window it either sends more commands and
     * exits, or counts the window toward the stage timeout; once that timeout is reached,
     * retryAction is posted.
     */
    class LongPacketTimer extends Thread{
        static final int SLEEP_TIME = 2;//ms
        boolean mmIsInterrupted = false;

        @Override
        public void run() {
            super.run();
            gLogger.d(TAG,"LongPacketTimer: run()");

            // The first counter holds the ms spent in the current window, and the second the ms of
            // all finished windows.
            int rsp_check_time_counter = 0;
            int total_retry_check_time_counter = 0;

            while(!mmIsInterrupted)
            {
                SystemClock.sleep(SLEEP_TIME);//ms
                if(mmIsInterrupted)
                {
                    gLogger.d(TAG,"LongPacketTimer: return");
                    return;
                }
                if(!mAbstractHost.isOpened())
                {
                    gLogger.d(TAG,"LongPacketTimer: disconnected");
                    return;
                }
                else if(mCurrentStage==null)
                {
                    gLogger.d(TAG,"LongPacketTimer: mCurrentStage is null ");
                    return;
                }else{
                    // For example, with a 10000 ms stage timeout, windows end at about 3500, 7000
                    // and 10500 ms, and the next pass breaks out because 10500 >= 10000. A timeout
                    // of 0 or less breaks after the first 2 ms sleep.
                    if(total_retry_check_time_counter>=mCurrentStage.getRspTimeoutMs())
                    {
                        break;
                    }

                    // Each pass adds 2 ms until a full window has gone by, which takes about 1750
                    // sleeps.
                    if(rsp_check_time_counter<TIMEOUT_LONG_PACKET)
                    {
                        rsp_check_time_counter+=SLEEP_TIME;
                        continue;
                    }else{
                        rsp_check_time_counter=0;
                        total_retry_check_time_counter+=TIMEOUT_LONG_PACKET;
                        // The commands allowed now are mLongPacketCmdCount minus the responses
                        // still awaited. When some are allowed and commands remain, one poll is
                        // made and this thread ends without counting toward the timeout.
                        int next_pkt_cmd_count = mLongPacketCmdCount-mCurrentStage.getWaitingRespCount();
                        if(!mCurrentStage.isCmdQueueEmpty()&&next_pkt_cmd_count>0) {
                            mCurrentStage.pollCmdQueue();
                            gLogger.d(TAG,"LongPacketTimer: return");
                            return;
                        }
                    }

                }
            }
            // Skipped if the watchdog was stopped meanwhile. The retry runs on the main thread of
            // mLorvevelLinker's context.
            if(!mmIsInterrupted&&total_retry_check_time_counter>=mCurrentStage.getRspTimeoutMs())
            {
                Handler handler = new Handler(mLorvevelLinker.getContext().getMainLooper());
                gLogger.d(TAG,"LongPacketTimer: delay 1000 ms to retryAction");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        retryAction();
                    }
                }, 1000);
            }

            gLogger.d(TAG,"LongPacketTimer: return");
        }

        /**
         * Only sets the flag instead of calling Thread.interrupt, so the sleeping thread is not
         * woken and stops after its current 2 ms sleep.
         */
        @Override
        public void interrupt() {
            gLogger.d(TAG,"LongPacketTimer: interrupt");
            mmIsInterrupted = true;
        }
    }

    /**
     * Runs 2000 ms after cancelFota on its Timer thread. It resets the progress role and, unless
     * the cancel came during a role switch, releases the scheduler and starts the cancel plan. It
     * clears its own timer field last.
     */
    class CancelTask extends TimerTask
    {
        @Override
        public void run() {
            gLogger.d(TAG, "CancelTask-run()");
            mProgressRoleIndex = AgentPartnerEnum.AGENT;

            if(!mIsCancledDuringRoleSwitch) {//a cancel during role switch is sent from onHostInitialized()

                mAbstractHost.unlockScheduler("LorvevelFOTA");

                startSendCancelCmd((byte)0x00);

            }

            mTimerSendCancelCmd = null;

        }
    }
    /**
     * Timer task shared by the response timer and the wait-after-last-command timer. It decides
     * between skipping the stage, giving up, re-querying and retrying.
     */
    class RetryTask extends TimerTask
    {
        @Override
        public void run() {
            gLogger.d(TAG,"RetryTask: run()");
            // A stage that completed in the meantime needs nothing.
            if(mCurrentStage!=null&&mCurrentStage.isCompleted())
            {
                return;
            }

            // A timed-out stage with race id 0x1C1C, which the log names as the transmit-interval
            // query, is skipped rather than retried. The check is repeated under the flow lock
            // because the packet handler may have advanced the stage meanwhile; then the next
            // stage starts.
            if(mCurrentStage!=null&&mCurrentStage.getRaceID()==0x1C1C)
            {
                mUnfairFlowLocker.lock();
                try {
                if(mCurrentStage==null||mCurrentStage.getRaceID()!=0x1C1C||mCurrentStage.isCompleted())
                {
                    return;
                }
                gLogger.d(TAG,"RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout, skip it!");
                stopRspRelatedTimer();
                stopLongPacketTimer();
                gLogger.d(TAG,"mStagesQueue.poll()");
                mCurrentStage = mStagesQueue.poll();
                if (mCurrentStage != null) {
                    notifyAppListnerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                    mCurrentStage.start();
                }
                } finally {
                    mUnfairFlowLocker.unlock();
                }
                return;
            }




            // The commit limit applies only once the shared counter exceeds 3, for example on the
            // fourth commit start with no role switches. That timeout reports COMMIT_FAIL and
            // sends cancel reason 0x02; below the limit the code falls through to the normal
            // retry.
            if(mIsDoingCommit)
            {
                gLogger.d(TAG,"mIsDoingCommit == true");
                gLogger.d(TAG,"mCounterForRhoOrCommit = "+mCounterForRhoOrCommit);
                if(mCounterForRhoOrCommit>3)
                {
                    mIsDoingCommit =false;
                    notifyAppListenerError(LorvevelFotaErrorEnum.COMMIT_FAIL.toString());
                    notifyErrorCode(LorvevelFotaErrorEnum.COMMIT_FAIL);
                    sendCancelCmdByReason((byte) 0x02);
                    return;

                }

            }
            // During a role switch, a timeout beyond the limit fails with RHO_FAIL and a cancel.
            // Otherwise the flow is re-queried on a new thread instead of resending.
            if(mIsDoingRoleSwitch)
            {

                gLogger.d(TAG,"mIsDoingRoleSwitch == true");
                if(mCounterForRhoOrCommit>3)
                {
                    notifyAppListenerError("RHO more than 3 times");
                    notifyErrorCode(LorvevelFotaErrorEnum.RHO_FAIL);
                    sendCancelCmdByReason((byte) 0x02);
                }
                else
                    startThreadToQuery();
                return;
            }

            // Any other timeout goes to the shared retry logic, which resends, cancels at the
            // retry limit or finishes a cancel stage.
            retryAction();

        }
    }
}
