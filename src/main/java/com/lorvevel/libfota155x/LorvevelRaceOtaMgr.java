/*
 * Runs firmware-over-the-air updates for a single device or an agent/partner pair by working
 * through a queue of stage objects over a host link. Public entry points fill mStagesQueue with
 * stages and call startPollStagetQueue, which starts the first one. The host data listener then
 * passes each incoming packet to mCurrentStage; when that stage completes, the listener applies
 * any skip rule, polls the next stage and starts it. Progress, versions, queried states and errors
 * go out through the shared listener manager. A response timer, a long-packet thread and a ping
 * timer run beside the flow and touch mCurrentStage under short try-locks, while host state
 * callbacks clear or resume the flow across disconnects, role switches and commits.
 */
package com.lorvevel.libfota155x;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.model.FotaDualSettings;
import com.lorvevel.libfota155x.model.FotaSingleSettings;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_Cancel;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_CheckIntegrity;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_GetAgentClientVersion;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_GetModelName;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_Start;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_TwsGetBatery;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_TwsPing;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_WriteState;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_10_InquiryFota;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_10_QueryState;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_11_StartTranscation;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_12_GetEraseStatus;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_13_ComparePartition;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_14_ErasePartition;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_15_WriteFlash;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_19_Commit;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_CheckAgentChannel;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_TwsQueryPartition;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_TwsQueryState;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_TwsStartTranscation;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_TwsWriteState;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_22_TwsGetEraseStatus;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_23_TwsComparePartition;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_24_TwsErasePartition;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_25_TwsWriteFlash;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_29_RoleSwitch;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_29_TwsCommit;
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
 * Holds the whole update state for one device address. The package constructor registers the inner
 * listeners with the host, and destroy() removes them again and stops every timer. Stage objects
 * receive this instance and call back into its setters, timers and sendCommand while they run.
 */
public class LorvevelRaceOtaMgr {
    private static final String TAG = "LorvevelRaceFotaMgr";
    public static final int ROM_START_ADDRESS = 0;

    // Android object
    protected Context mCtx;
    /**
     * The linker and host are set only by the package constructor; the host is looked up by
     * mBdAddr and carries every packet this class sends.
     */
    protected LorvevelLinker mLorvevelLinker;
    protected AbstractHost mAbstractHost;
    /**
     * Both listeners are built once in the first constructor and registered under TAG, so
     * destroy() can remove them by that same key.
     */
    protected HostStateListener mHostStateListener;
    protected HostDataListener mHostDataListener;
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    // Listener manager
    private LorvevelFotaListenerMgr gLorvevelFotaListenerMgr = LorvevelFotaListenerMgr.getInstance();

    // FOTA stage flow related
    protected Queue<ILorvevelFotaStage> mStagesQueue;
    /**
     * The stage that now receives packets. It is null between flows, after a disconnect clears the
     * queue, or once the last stage has been polled.
     */
    protected ILorvevelFotaStage mCurrentStage;
    /**
     * Progress is counted in stages. The total is the queue size when a flow starts, and the
     * completed count also grows by the number of stages a skip removes, so the bar still reaches
     * its end.
     */
    protected int mTotalStageCount, mCompletedStageCount;
    /**
     * The last two-byte state packed by setHistoryState, low byte first. It is 0xFFFF until a
     * query answers, and handleQueriedStates treats that value like the states that ask for
     * StartFota.
     */
    protected volatile int mHistoryState = 0xFFFF;
    /**
     * Agent and partner states from setAgentClientFotaState, packed the same way and read together
     * by handleTwsQueriedStates; volatile so that a write on one thread is seen on the others.
     */
    protected volatile int mAgentFotaState = 0xFFFF;
    protected volatile int mPartnerFotaState = 0xFFFF;
    /**
     * Selects the cancel recipient in sendCancelCmdByReason and is passed to the cancel stage. Set
     * by the dual start methods, the single file start and cancelFota.
     */
    protected boolean mIsTws = false;
    protected FotaSingleSettings mFotaSingleSettings = new FotaSingleSettings();
    protected FotaDualSettings mFotaDualSettings = new FotaDualSettings();
    /**
     * Gates most start and restore actions in handleQueriedStates, but only the final StartFota
     * fallback in handleTwsQueriedStates. Commit, nvkey and role switch actions are sent whatever
     * its value.
     */
    protected boolean mIsFlashOperationAllowed = true;
    /**
     * Partition start addresses begin at 0xFF and lengths at 0 until stages report real values
     * through the setters below.
     */
    private int mFotaAgentPartitionStartAddress = 0xFF;
    private int mFotaPartnerPartitionStartAddress = 0xFF;
    private int mFotaAgentPartitionLength = 0;
    private int mFotaPartnerPartitionLength = 0;
    /**
     * Stays -1 until setFotaStorageType is called.
     */
    private byte mFotaStorageType = -1;
    private byte mPartitionId = 0;

    // FOTA private timer control related
    private Timer mTimerForRspTimeout;
    /**
     * One-shot response timer and its task. startRspTimer replaces them together and
     * stopRspRelatedTimer cancels them together, both under mUnfairTimerLocker. When the timer
     * fires, RetryTask calls retryAction.
     */
    private TimerTask mTimerTaskForRspTimeout;
    /**
     * Repeating ping timer, started by startPingTimerTask when the queried state leads to a commit
     * action.
     */
    private Timer mFotaPingTimer;
    private TimerTask mFotaPingTimerTask;
    /**
     * Worker thread for long-packet mode. Only one runs at a time, because startLongPacketTimer
     * interrupts any earlier thread before starting a new one.
     */
    private LongPacketTimer mTimerForLongPacket;
    /**
     * Ping fires every 9000 ms after an initial 9000 ms delay. Once the ping stage counter passes
     * three, pinging stops with PING_FAIL.
     */
    private static final long PING_PERIOD = 9000L;
    private static final long MAX_PING_COUNT = 3L;
    /**
     * The 9000 ms value is used twice: as the default one-shot response timeout, and as the total
     * time the long-packet thread waits before it triggers a retry.
     */
    private int TIMEOUT_RACE_CMD_NOT_RSP = 9000;
    /**
     * Length in ms of one long-packet check cycle; with 5 ms sleeps, one cycle takes about 70
     * sleeps.
     */
    private int TIMEOUT_LONG_PACKET = 350;
    /**
     * Set by enableLongPacketMode. It makes actionAfterStageNotCompleted count pending responses
     * instead of matching the response type, and lets the long-packet thread send follow-up
     * commands.
     */
    private boolean mIsLongPacketMode = false;
    /**
     * Upper bound on responses in flight before the long-packet thread sends another command. The
     * default of 1 means it sends only when nothing is pending.
     */
    private int mLongPacketCmdCount = 1;
    /**
     * Waits, in ms, for the timed tryLock fallbacks. If a lock is not won within that time, the
     * guarded work is skipped without any error.
     */
    private final int TIMEOUT_FLOW_LOCKER = 5000;
    private final int TIMEOUT_TIMER_LOCKER = 3000;

    // Connection related
    private boolean mIsReconnected = false;
    /**
     * Set when a cancel is requested during a role switch. The cancel command is then held back
     * until onHostInitialized sends it on the new link.
     */
    protected boolean mIsCancledDuringRoleSwitch = false;
    protected boolean mIsDoingRoleSwitch = false;
    /**
     * True from a commit start until a device cancel. While it is set, cancelFota does nothing and
     * a disconnect reopens the host instead of being reported.
     */
    protected boolean mIsDoingCommit = false;
    /**
     * Set when the device sends its own cancel request. Every packet after that is dropped until a
     * start, query or cancel method clears the flag.
     */
    private boolean mIsDeviceCancelled = false;
    /**
     * Set in onHostInitialized after a role switch reconnects; queryDualFotaInfo reads it to leave
     * out the battery stages.
     */
    protected boolean mIsRoleSwitchComplete = false;
    private byte mPowerMode = 0x01;
    /**
     * Three separate locks. The flow lock keeps packet handling apart from stopping the ping task,
     * the timer lock guards the response and ping timers, and the third guards the long-packet
     * thread. Each is first taken with a barging tryLock, then with a timed wait.
     */
    ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    ReentrantLock mUnfairTimerLocker = new ReentrantLock();
    ReentrantLock mUnfairLongPktTimerLocker = new ReentrantLock();
    /**
     * Counts role switch requests. Nothing in this class resets it, so the fourth doRoleSwitch
     * call fails with RHO_FAIL.
     */
    protected int mCounterForRHO = 0;
    /**
     * Role label attached to progress updates; doRoleSwitch flips it and cancelFota sets it back
     * to AGENT.
     */
    public AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;

    // version info
    private String mAgentVersion;
    private String mClientVersion;

    // common
    String mBdAddr;
    byte[] mSmartPhoneBleAddr;
    byte mSmartPhoneBleAddrType;

    // aws server
    private Dst mAwsPeerdst;

    /**
     * Battery threshold taken from the settings or from the commit overloads, and handed to stages
     * through getBatteryThrd.
     */
    protected int mBatteryThrd;
    private boolean mIsAgentRight;

    // input stream
    private InputStream mFotaInputStream, mFotaInputStream_Agent, mFotaInputStream_Partner;
    private long mFotaInputStreamSize;

    // flag
    private boolean mIsEnableSingleActiveFotaPreparation;
    private boolean mIsEnableTwsActiveFotaPreparation;

    // flag
    protected volatile boolean mIsBusy = false;

    /**
     * Builds both listener objects but registers neither. The package constructor below binds the
     * host and does the registration. The data listener holds the per-packet stage logic, and the
     * state listener handles the link lifecycle.
     */
    protected LorvevelRaceOtaMgr(Context ctx) {
        this.mCtx = ctx;
        mHostDataListener = new HostDataListener() {
            @Override
            public boolean onHostPacketReceived(byte[] packet) {
                gLogger.d(TAG, "onHostPacketReceived");
                try {
                    // Takes the flow lock at once if it is free, otherwise waits up to 5000 ms. If
                    // the lock is still not won, the packet is dropped and true is returned, so
                    // packet handling never overlaps stopPingTimerTask.
                    if (!mUnfairFlowLocker.tryLock() && !mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS))
                        return true;

                    // After a device cancel, every later packet is dropped and the commit and role
                    // switch flags are cleared, until a method resets mIsDeviceCancelled.
                    if (mIsDeviceCancelled) {
                        mIsDoingCommit = false;
                        mIsDoingRoleSwitch = false;
                        mIsRoleSwitchComplete = false;
                        return false;
                    }

                    // Header layout used here: byte 1 is the type, bytes 4 and 5 form the two-byte
                    // id, and the payload starts at byte 6. A packet shorter than that throws and
                    // is only logged by the catch below.
                    int raceId = Converter.bytesToU16(packet[5], packet[4]);
                    int raceType = packet[1];
                    int payloadStartIdx = 6;

                    // isDeviceCancelRequest has already acknowledged and answered the device
                    // cancel; here the flow flags are cleared and both timers stopped so that no
                    // retry runs afterwards.
                    if (isDeviceCancelRequest(raceId, packet, raceType)) {
                        mIsDeviceCancelled = true;
                        mIsDoingCommit = false;
                        mIsDoingRoleSwitch = false;
                        mIsRoleSwitchComplete = false;
                        stopLongPacketTimer();
                        stopRspRelatedTimer();
                        return false;
                    }

                    // RHO responses are forwarded before any stage check, so they reach listeners
                    // even when no stage is waiting.
                    checkRspForNotifyApp(packet, raceType, raceId, payloadStartIdx);

                    // A packet reaches the stage only if a stage is active, is waiting, and
                    // accepts this id, type and content. Otherwise false is returned and nothing
                    // changes.
                    if (mCurrentStage == null) {
                        gLogger.d(TAG, "mCurrentStage == null");
                        return false;
                    }

                    if (!mCurrentStage.isWaitingResp()) {
                        gLogger.d(TAG, "mIsWaitingResp == false");
                        return false;
                    }

                    gLogger.d(TAG, "[received] raceId: " + String.format("%04X", raceId) + ", raceType: " + String.format("%02X", raceType));
                    gLogger.d(TAG, "mCurrentStage is " + mCurrentStage.getFotaStageIndex());
                    if (!mCurrentStage.isExpectedResp(raceId, raceType, packet)) {
                        gLogger.d(TAG, "not the expected race ID or Type");
                        return false;
                    }

                    // A stage that was stopped but still gets its expected response triggers a
                    // cancel command, unless the cancel is being held back for after a role
                    // switch.
                    if (mCurrentStage.isStopped()) {
                        if (!mIsCancledDuringRoleSwitch) {
                            startSendCancelCmd((byte) 0x00);
                        }
                        return true;
                    }

                    // After the stage handles the response, the code below reads its status,
                    // error, task counts and skip type.
                    mCurrentStage.handleResp(raceId, packet, raceType);

                    // A failed status returns without stopping the response timer, so that timer
                    // can still fire and retry the stage.
                    if (!mCurrentStage.isRespStatusSuccess()) {
                        return true;
                    }

                    // During a role switch the response timer is left running.
                    if (!mIsDoingRoleSwitch)
                        stopRspRelatedTimer();
                    if (!mCurrentStage.isErrorOccurred()) {
                        int completedTaskCount = mCurrentStage.getCompletedTaskCount();
                        int totalTaskCount = mCurrentStage.getTotalTaskCount();
                        boolean isCompleted = mCurrentStage.isCompleted();
                        // Stage done: report its final progress, count it, then apply its skip
                        // rule before polling the next stage.
                        if (isCompleted) {
                            gLogger.d(TAG, "Completed: " + mCurrentStage.getClass().getSimpleName());
                            notifyAppListenerProgress(mProgressRoleIndex, mCurrentStage, completedTaskCount, totalTaskCount);
                            mCompletedStageCount++;

                            // stage control related
                            String lastStageName = mCurrentStage.getClass().getSimpleName();
                            LinkedList<FotaStage> stagesForSkip = null;

                            // Skipped stages are added to the completed count so progress stays
                            // measured against the original total. For example, with 13 stages, 5
                            // done counting this one, and a skip of 5 more, the count jumps to 10.
                            SKIP_TYPE skipType = mCurrentStage.getSkipType();
                            if (skipType != ILorvevelFotaStage.SKIP_TYPE.None) {
                                stagesForSkip = mCurrentStage.getStagesForSkip(mCurrentStage.getSkipType());
                                if (stagesForSkip != null) {
                                    mCompletedStageCount += stagesForSkip.size();
                                }

                                // A partner skip of all stages tells listeners that the partner
                                // transfer is complete.
                                SKIP_TYPE partnerSkipType = mCurrentStage.getPartnerSkipType();
                                if (partnerSkipType == ILorvevelFotaStage.SKIP_TYPE.All_stages)
                                    gLorvevelFotaListenerMgr.notifyPartnerTransferComplete();

                            }

                            // Each skip type rebuilds the queue without the stages it names. For
                            // All_stages with no list, listeners are told of an interruption and
                            // the queue stays as it is; Single_StateUpdate_stages rebuilds only
                            // when a list exists.
                            switch (skipType) {
                                case None:
                                    break;

                                case All_stages:
                                    if (stagesForSkip == null) {
                                        gLorvevelFotaListenerMgr.notifyAppListenerInterrupted("Interrupted: all partitions are the same, " +
                                                "skip the other stages.");
                                    } else {
                                        mStagesQueue = reGenStageQueue(skipType);
                                    }
                                    break;

                                case Compare_stages:
                                case Erase_stages:
                                case Program_stages:
                                case CompareErase_stages:
                                case Partner_Erase_stages:
                                    mStagesQueue = reGenStageQueue(skipType);
                                    break;

                                case Single_StateUpdate_stages:
                                    if (stagesForSkip != null) {
                                        mStagesQueue = reGenStageQueue(skipType);
                                    }
                                    break;
                            }

                            // Polling the queue moves on to the next stage. An empty queue means
                            // the flow is finished, and the last stage name is reported as
                            // completed.
                            mCurrentStage = mStagesQueue.poll();
                            if (mCurrentStage != null) {
                                // start the next stage
                                gLorvevelFotaListenerMgr.notifyAppListenerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                                mCurrentStage.start();
                            } else { // last stage
                                gLorvevelFotaListenerMgr.notifyAppListenerCompleted("Completed:" + lastStageName);
                            }

                            // unlock scheduler
                            mAbstractHost.unlockScheduler("LorvevelFOTA");
                        } else { // isCompleted = false
                            // Stage not done yet: report partial progress, then decide whether to
                            // send its next queued command or arm the response timer.
                            notifyAppListenerProgress(mProgressRoleIndex, mCurrentStage, completedTaskCount, totalTaskCount);
                            actionAfterStageNotCompleted(raceType);
                        }
                    } else {
                        // A stage error stops the stage, reports its index, code and message, and
                        // sends the device a cancel command with reason 0x01.
                        mCurrentStage.stop();
                        // notify listeners of the FOTA error
                        gLorvevelFotaListenerMgr.notifyAppListenerError(mCurrentStage.getFotaStageIndex(), mCurrentStage.getErrorCode(), mCurrentStage.getErrorMsg());
                        sendCancelCmdByReason((byte) 0x01);
                    }
                } catch (Exception e) {
                    gLogger.e(e);
                } finally {
                    // The lock is not held when the packet was dropped above, so it is released
                    // only if this thread owns it.
                    if (mUnfairFlowLocker.isHeldByCurrentThread())
                        mUnfairFlowLocker.unlock();
                }
                return true;
            }

            @Override
            public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {
            }
        };
        mHostStateListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
                // On connect, the transport is switched to H4 before the host is initialised.
                mAbstractHost.changeTransport(AbstractTransport.Type.H4);
                mAbstractHost.init();
            }

            @Override
            public void onHostDisconnected() {
                gLogger.d(TAG, "onHostDisconnected");
                // A disconnect stops all three timers, clears the fota-started flag on packets,
                // and drops the queued stages and the current stage.
                stopPingTimerTask();
                stopLongPacketTimer();
                stopRspRelatedTimer();
                RacePacket.setIsFotaStarted(false);

                if (mStagesQueue != null) {
                    gLogger.d(TAG, "clear mStagesQueue");
                    mStagesQueue.clear();
                    mCurrentStage = null;
                }

                // During a role switch or commit, the link drop is handled by reopening the host
                // and busy stays set. Otherwise busy is cleared and listeners hear of an
                // unexpected disconnect.
                if (mIsDoingRoleSwitch || mIsDoingCommit) {
                    // reopen the host
                    mAbstractHost.reopen();
                } else {
                    mIsBusy = false;
                    gLorvevelFotaListenerMgr.notifyAppListenerUnexpectedlyDisconnected();
                }
            }

            @Override
            public void onHostWaitingConnectable() {
            }

            @Override
            public void onHostInitialized() {
                if (mStagesQueue != null)
                    mStagesQueue.clear();

                // A cancel held back during a role switch is sent now on the new link, and the
                // role switch flags are reset.
                if (mIsCancledDuringRoleSwitch) {
                    startSendCancelCmd((byte) 0x00);
                    mIsCancledDuringRoleSwitch = false;
                    mIsDoingRoleSwitch = false;
                    mIsRoleSwitchComplete = false;
                } else if (mStagesQueue != null && !mStagesQueue.isEmpty()) {
                    gLogger.d(TAG, "mStagesQueue is not empty");
                    startRspTimer(2000);
                } else {
                    // The link is back after a role switch, commit or busy flow. A role switch is
                    // marked complete for queryDualFotaInfo, and the queryAfterConnected hook
                    // runs.
                    if (mIsDoingRoleSwitch || mIsDoingCommit || mIsBusy) {
                        if (mIsDoingRoleSwitch)
                            mIsRoleSwitchComplete = true; // only for rho done
                        queryAfterConnected();
                        mIsDoingRoleSwitch = false;
                    }
                }
            }

            @Override
            public void onHostError(int errorCode) {
                gLogger.d(TAG, "onHostError: " + errorCode);
                // Any host error clears busy and reports CONNECTION_ERROR with no stage index.
                mIsBusy = false;
                gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.CONNECTION_ERROR);
            }
        };
    }

    /**
     * @param bdAddr device address
     */
    LorvevelRaceOtaMgr(String bdAddr, LorvevelLinker lorvevelLinker) {
        // Runs the listener setup first, then binds the host for bdAddr and registers both
        // listeners under TAG; a failed registration is only logged.
        this(lorvevelLinker.getContext());
        mBdAddr = bdAddr;

        mLorvevelLinker = lorvevelLinker;
        mAbstractHost = mLorvevelLinker.getHost(mBdAddr);

        mCtx = mLorvevelLinker.getContext();

        if (!mAbstractHost.addHostStateListener(TAG, mHostStateListener))
            gLogger.e(TAG, "failed to addHostStateListener");

        if (!mAbstractHost.addHostDataListener(TAG, mHostDataListener))
            gLogger.e(TAG, "failed to addHostDataListener");
    }

    /**
     * Clears busy, stops all three timers and removes both listeners; any exception on the way is
     * logged rather than thrown.
     */
    public void destroy() {
        gLogger.e(TAG, "destroy()");

        try {
            mIsBusy = false;
            stopRspRelatedTimer();
            stopLongPacketTimer();
            stopPingTimerTask();

            if (mAbstractHost != null) {
                mAbstractHost.removeHostStateListener(TAG);
                mAbstractHost.removeHostDataListener(TAG);
            }
        } catch (Exception e) {
            gLogger.e(e);
        }
    }

    protected void checkRspForNotifyApp(byte[] packet, int raceType, int raceId, int payloadStartIdx) {
        // Type 0x5D with id 0x0CD7 is logged as an RHO response, and its first payload byte is
        // passed to listeners as the status.
        if (raceType == 0x5D && raceId == 0x0CD7) {
            gLogger.d(TAG, "RHO resp: " + Converter.byte2HexStr(packet));
            byte status = packet[payloadStartIdx];
            gLorvevelFotaListenerMgr.notifyRho(status);
        }
    }

    //-----------------------------------------------------------------------------------------------
    // [APIs - For Upper Layer]
    //-----------------------------------------------------------------------------------------------
    /**
     * Queries the firmware version of a single device
     */
    public void getSingleFwVersion() {
        gLogger.d(TAG, "getSingleFwVersion");
        // Each query method clears the device-cancel flag, builds a fresh queue of query stages,
        // and clears the fota-started packet flag before starting.
        mIsDeviceCancelled = false;
        renewStageQueue();
        RacePacket.setIsFotaStarted(false);
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()));
        startPollStagetQueue();
    }

    /**
     * Queries the firmware versions of TWS devices
     */
    public void getTwsFwVersion() {

        gLogger.d(TAG, "getFwVersion");
        mIsDeviceCancelled = false;
        renewStageQueue();
        RacePacket.setIsFotaStarted(false);
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.PARTNER.getId()));
        startPollStagetQueue();
    }

    /**
     * Dual query order: agent channel, partition, agent and partner versions, both batteries
     * unless a role switch just completed, model name, then the TWS state query. Ping is stopped
     * first, which also stops the current stage.
     */
    public void queryDualFotaInfo() {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "queryDualFotaInfo");
        stopPingTimerTask();
        renewStageQueue();
        RacePacket.setIsFotaStarted(false);
        mStagesQueue.offer(new FotaStage_20_CheckAgentChannel(this));
        mStagesQueue.offer(new FotaStage_20_TwsQueryPartition(this));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()));

        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.PARTNER.getId()));
        if (mIsRoleSwitchComplete == false) {
            mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()));
            mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.PARTNER.getId()));
        } else {
            gLogger.d(TAG, "skip TwsGetBatery!");
        }
        mStagesQueue.offer(new FotaStage_00_GetModelName(this));
        mStagesQueue.offer(new FotaStage_20_TwsQueryState(this));
        startPollStagetQueue();
    }

    /**
     * Query the single device FOTA status
     */
    public void querySingleFotaInfo() {
        // The single query covers only the agent, and its battery stage is always included.
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "querySingleFotaInfo");
        stopPingTimerTask();
        renewStageQueue();
        RacePacket.setIsFotaStarted(false);
        mStagesQueue.offer(new FotaStage_10_InquiryFota(this));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_GetModelName(this));
        mStagesQueue.offer(new FotaStage_10_QueryState(this));
        startPollStagetQueue();
    }

    /**
     * Triggers the TWS FOTA flow
     *
     * @param agentFilePath    path of the agent firmware file
     * @param partnerFilePath  path of the partner firmware file
     * @param dualFotaSettings settings related with the principle of TWS FOTA
     * @throws IllegalArgumentException
     */
    public void startDualFota(String agentFilePath, String partnerFilePath, FotaDualSettings dualFotaSettings) throws IllegalArgumentException {
        // Settings are applied before the null check, so they take effect even when the call then
        // throws. The class-wide poll delay and pre-poll size come from programInterval and
        // programSlidingWindow.
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startDualFota Ver:3.0.4.2021102210");
        gLogger.d(TAG, "agentFilePath:" + agentFilePath);
        stopPingTimerTask();
        mIsTws = true;
        mFotaDualSettings = dualFotaSettings;
        mBatteryThrd = mFotaDualSettings.batteryThreshold;
        FotaStage.setDelayPollTime(mFotaDualSettings.programInterval);
        FotaStage.setPrePollSize(mFotaDualSettings.programSlidingWindow);

        if (agentFilePath == null) {
            throw new IllegalArgumentException("file path null");
        }

        // load fw file
        gLogger.d(TAG, "fota bin: " + agentFilePath);
        try {
            closeStreams();
            // A null partner path puts one image for both roles in mFotaInputStream; otherwise
            // agent and partner each get their own stream.
            if (partnerFilePath == null) {
                mFotaInputStream = new FileInputStream(new File(agentFilePath));
            } else {
                gLogger.d(TAG, "partnerFilePath:" + partnerFilePath);
                mFotaInputStream_Agent = new FileInputStream(new File(agentFilePath));
                mFotaInputStream_Partner = new FileInputStream(new File(partnerFilePath));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            closeStream(mFotaInputStream_Agent);
            mFotaInputStream_Agent = null;
            gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }
        startTwsResumableEraseFotaV2Storage();
    }

    /**
     * Triggers the TWS FOTA flow
     *
     * @param agentRawStream   agent firmware
     * @param partnerRawStream partner firmware
     * @param dualFotaSettings settings related with the principle of TWS FOTA
     * @throws IllegalArgumentException
     */
    public void startDualFota(byte[] agentRawStream, byte[] partnerRawStream, FotaDualSettings dualFotaSettings) throws IllegalArgumentException {
        // Same steps as the path overload, but the arrays are wrapped in memory streams, so no
        // file error can occur.
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startDualFota Ver:3.0.4.2021102210");
        stopPingTimerTask();
        mIsTws = true;
        mFotaDualSettings = dualFotaSettings;
        mBatteryThrd = mFotaDualSettings.batteryThreshold;
        FotaStage.setDelayPollTime(mFotaDualSettings.programInterval);
        FotaStage.setPrePollSize(mFotaDualSettings.programSlidingWindow);
        if (agentRawStream == null) {
            throw new IllegalArgumentException("file null");
        }
        closeStreams();
        if (partnerRawStream == null) {
            mFotaInputStream = new ByteArrayInputStream(agentRawStream);
        } else {
            mFotaInputStream_Agent = new ByteArrayInputStream(agentRawStream);
            mFotaInputStream_Partner = new ByteArrayInputStream(partnerRawStream);
        }
        startTwsResumableEraseFotaV2Storage();
    }

    /**
     * Cancel TWS FOTA
     */
    public void cancelDualFota() {
        boolean isTwsFota = true;
        cancelFota(isTwsFota);
    }

    /**
     * Cancel single FOTA
     */
    public void cancelSingleFota() {
        boolean isTwsFota = false;
        cancelFota(isTwsFota);
    }

    /**
     * Executes Role Handover
     */
    public void doRoleSwitch() {
        // The role switch runs as a one-stage queue. The flags are set first, so the disconnect it
        // causes reopens the host and onHostInitialized later marks it complete.
        mIsDeviceCancelled = false;
        mIsRoleSwitchComplete = false;
        mIsDoingRoleSwitch = true;
        stopPingTimerTask();

        renewStageQueue();
        // For example, the first three calls run; the fourth raises the counter to 4, clears busy
        // and reports RHO_FAIL.
        mCounterForRHO++;
        if (mCounterForRHO > 3) {
            gLogger.e(TAG, "RHO more than 3 times");
            mIsDoingRoleSwitch = false;
            mIsBusy = false;
            gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.RHO_FAIL);
            return;
        }
        mStagesQueue.offer(new FotaStage_29_RoleSwitch(this));
        startPollStagetQueue();
        // The progress role flips after the stage starts, so progress reported after the switch
        // carries the other role.
        if (mProgressRoleIndex == AgentPartnerEnum.AGENT)
            mProgressRoleIndex = AgentPartnerEnum.PARTNER;
        else
            mProgressRoleIndex = AgentPartnerEnum.AGENT;

    }

    /**
     * Single update from a file. The pre-poll size comes from eraseSlidingWindow, and only the
     * single stream is closed and replaced.
     */
    public void startSingleFota(String filePath, FotaSingleSettings singleFotaSettings) {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startSingleFota Ver:3.0.4.2021102210");
        gLogger.d(TAG, "filePath:" + filePath);
        stopPingTimerTask();
        mIsTws = false;
        mFotaSingleSettings = singleFotaSettings;
        mBatteryThrd = mFotaSingleSettings.batteryThreshold;
        FotaStage.setDelayPollTime(mFotaSingleSettings.programInterval);
        FotaStage.setPrePollSize(mFotaSingleSettings.eraseSlidingWindow);

        // load fw file
        try {
            closeStream(mFotaInputStream);
            mFotaInputStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }
        startResumableEraseProgramFotaV2Storage();
    }

    public void startSingleFota(byte[] rawStream, FotaSingleSettings singleFotaSettings) {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startSingleFota Ver:3.0.4.2021102210");
        stopPingTimerTask();
        mFotaSingleSettings = singleFotaSettings;
        mBatteryThrd = mFotaSingleSettings.batteryThreshold;
        FotaStage.setDelayPollTime(mFotaSingleSettings.programInterval);
        FotaStage.setPrePollSize(mFotaSingleSettings.eraseSlidingWindow);
        if (rawStream == null) {
            throw new IllegalArgumentException("file null");
        }
        mFotaInputStream = new ByteArrayInputStream(rawStream);
        startResumableEraseProgramFotaV2Storage();
    }

    /**
     * Commit for single device
     */
    public void startSingleCommit(int battery_threshold) {
        // Sets the threshold that the battery stage reads through getBatteryThrd, then runs the
        // commit queue.
        this.mBatteryThrd = battery_threshold;
        startSingleCommit();
    }

    /**
     * Starts the first stage directly rather than through startPollStagetQueue;
     * mCompletedStageCount is reset by renewStageQueue, and the total becomes 2.
     */
    public void startSingleCommit() {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startSingleCommit");
        // 0. destroy ping
        stopPingTimerTask();
        // 1. set mIsDoingCommit flag = true
        mIsDoingCommit = true;
        // 2. renew stage queue
        renewStageQueue();
        // 3. add get battery and commit race cmd
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_19_Commit(this));

        // 4. start commit
        mTotalStageCount = mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }

    /**
     * Commit for TWS device
     *
     * @param battery_threshold battery threshold
     */
    public void startTwsCommit(int battery_threshold) {
        this.mBatteryThrd = battery_threshold;
        startTwsCommit();
    }

    /**
     * The TWS commit checks the agent and partner batteries before the commit stage, three stages
     * in all.
     */
    public void startTwsCommit() {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startTwsCommit");
        // 0. destroy ping
        stopPingTimerTask();
        // 1. set mIsDoingCommit flag = true
        mIsDoingCommit = true;
        // 2. renew stage queue
        renewStageQueue();
        // 3. add get battery and commit race cmd
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.PARTNER.getId()));
        mStagesQueue.offer(new FotaStage_29_TwsCommit(this));

        // 4. start commit
        mTotalStageCount = mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();
    }

    public void enableLongPacketMode(boolean enable_16KB) {
        this.mIsLongPacketMode = enable_16KB;
    }

    public void enableSingleActiveFotaPreparation(boolean enabled) {
        this.mIsEnableSingleActiveFotaPreparation = enabled;
    }

    public void enableTwsActiveFotaPreparation(boolean enabled) {
        this.mIsEnableTwsActiveFotaPreparation = enabled;
    }


    //-----------------------------------------------------------------------------------------------
    // [APIs - For Service Layer]
    //-----------------------------------------------------------------------------------------------
    public AbstractHost getHost() {
        return mAbstractHost;
    }

    public LorvevelLinker getLorvevelLinker() {
        return mLorvevelLinker;
    }

    public Dst getAwsPeerDst() {
        return mAwsPeerdst;
    }

    public void setAwsPeerDst(Dst dst) {
        mAwsPeerdst = dst;
    }

    private FotaDualSettings getFotaDualSettings() {
        return mFotaDualSettings;
    }

    /** Closes the image streams of an earlier run and clears them. */
    private void closeStreams() {
        closeStream(mFotaInputStream);
        closeStream(mFotaInputStream_Agent);
        closeStream(mFotaInputStream_Partner);
        mFotaInputStream = null;
        mFotaInputStream_Agent = null;
        mFotaInputStream_Partner = null;
    }

    /**
     * Null streams are ignored, and a failed close is only logged.
     */
    private void closeStream(InputStream stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException e) {
            gLogger.e(e);
        }
    }

    public int getBatteryThrd() {
        gLogger.d(TAG, "battery thrd: " + mBatteryThrd);
        return mBatteryThrd;
    }

    public InputStream getFotaInputStream() {
        return mFotaInputStream;
    }

    public InputStream getFotaInputStreamAgent() {
        return mFotaInputStream_Agent;
    }

    public InputStream getmFotaInputStream_Partner() {
        return mFotaInputStream_Partner;
    }

    public int getFotaInputStreamSize() {
        return (int) mFotaInputStreamSize;
    }

    public int getFotaAgentPartitionStartAddress() {
        return mFotaAgentPartitionStartAddress;
    }

    public int getFotaPartnerPartitionStartAddress() {
        return mFotaPartnerPartitionStartAddress;
    }

    public void setFotaAgentPartitionStartAddress(int address) {
        this.mFotaAgentPartitionStartAddress = address;
    }

    public void setFotaPartnerPartitionStartAddress(int address) {
        this.mFotaPartnerPartitionStartAddress = address;
    }

    /**
     * The pre-poll size is set on FotaStage itself rather than on one stage object.
     */
    public int getFotaStagePrePollSize() {
        return FotaStage.getPrePollSize();
    }

    public void setFotaStagePrePollSize(int size) {
        FotaStage.setPrePollSize(size);
    }

    public byte getFotaStorageType() {
        return mFotaStorageType;
    }

    public void setFotaStorageType(byte storageType) {
        this.mFotaStorageType = storageType;
    }

    public int getLongPacketCmdCount() {
        return mLongPacketCmdCount;
    }

    public void setLongPacketCmdCount(int count) {
        mLongPacketCmdCount = count;
    }

    byte getPowerMode() {
        return mPowerMode;
    }

    /**
     * Chooses the single-device next action from mHistoryState and sends it to listeners. Busy is
     * cleared first because the query flow ends here.
     */
    protected void handleQueriedStates() {
        gLogger.d(TAG, "handleQueriedStates");
        gLogger.d(TAG, "mHistoryState= " + mHistoryState);

        // With this local false, the second switch below decides the action.
        boolean isPartitionsTypeAndLengthEqual = false;

        mIsBusy = false;
        if (isPartitionsTypeAndLengthEqual) {
            switch (mHistoryState) {
                case 0x0101:
                case 0x0220:
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                    }
                    break;

                case 0x0103:
                case 0x0104:
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                    }
                    break;

                case 0x0200:
                case 0x0210:
                case 0x0241:
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestoreOldFileSystem);
                    }
                    break;

                case 0x0201:
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestartFota);
                    }
                    break;

                case 0x0211:
                case 0x0242:
                case 0xFFFF:
                    gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.NeedToUpdateReconnectNvKey);
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestoreOldFileSystem);
                    }
                    break;

                case 0x0221:
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestoreOldFileSystem);
                    }
                    break;

                case 0x0222:
                case 0x0230:
                    gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.NeedToUpdateReconnectNvKey);

                    break;

                default:
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);

                    }
                    break;
            }
        } else {
            // For example, state bytes {0x11, 0x02} give 0x0211, which starts the ping timer and
            // asks for Commit whatever mIsFlashOperationAllowed is. 0x0230 asks for
            // RestartNvKeyUpdate, and 0x0220 asks for RestartFota only when flash work is allowed.
            switch (mHistoryState) {
                case 0x0100:
                case 0x0101:
                case 0x0102:
                case 0x0103:
                case 0x0104:
                case 0x0200:
                case 0x0210:
                case 0x0240:
                case 0x0310:
                case 0xFFFF:
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);

                    }
                    break;

                case 0x0201:
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                    }
                    break;

                case 0x0211:
                    startPingTimerTask();
                    gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.Commit);
                    break;

                case 0x0220:
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestartFota);
                    }
                    break;

                case 0x0230:
                    gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestartNvKeyUpdate);
                    break;

                default:
                    if (mIsFlashOperationAllowed) {
                        gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.StartFota);
                    }
                    break;
            }
        }
    }

    /**
     * Dual Query States
     */
    protected void handleTwsQueriedStates() {
        // Checks the agent and partner states in a fixed order and sends the first matching
        // action. Busy is cleared, then set again in the role switch branches.
        gLogger.d(TAG, "handleTwsQueriedStates");
        gLogger.d(TAG, "mAgentFotaState= " + mAgentFotaState);
        gLogger.d(TAG, "mPartnerFotaState= " + mPartnerFotaState);

        mIsBusy = false;
        // For example, agent 0x0301 with partner 0x0311 asks for StartFota, and agent 0x0340 with
        // partner 0x0330 asks for RoleSwitch.
        if (mAgentFotaState == 0x0301 && (mPartnerFotaState == 0x0301
                || mPartnerFotaState == 0x0311)) {
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
        } else if (mAgentFotaState == 0x0101 || mAgentFotaState == 0x0310 || mPartnerFotaState == 0x0310) {
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
        } else if (mAgentFotaState == 0x0340 && (mPartnerFotaState == 0x0101 ||
                mPartnerFotaState == 0x0330)) {
            mIsBusy = true;
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.RoleSwitch);
        } else if (mAgentFotaState == 0x0101 && (mPartnerFotaState == 0x0101
                || mPartnerFotaState == 0x0330 || mPartnerFotaState == 0x0340)) {
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartNvKeyUpdate);
        } else if (mAgentFotaState == 0x0330 && (mPartnerFotaState == 0x0101
                || mPartnerFotaState == 0x0330 || mPartnerFotaState == 0x0340)) {
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartNvKeyUpdate);
        } else if (mAgentFotaState == 0x0311 && mPartnerFotaState == 0x0311) {
            startPingTimerTask();
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.TwsCommit);
        } else if (mAgentFotaState == 0x0311) {
            mIsBusy = true;
            gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.RoleSwitch);
        } else {
            if (mIsFlashOperationAllowed) {
                gLorvevelFotaListenerMgr.notifyDualAction(FotaDualActionEnum.StartFota);
            }
        }
    }

    public boolean isBusy() {
        return mIsBusy;
    }

    /**
     * A device cancel is type 0x5A with id 0x1C03, carrying sender, recipient and reason in bytes
     * 6 to 8. It is acknowledged with type 0x5B and status 0x00, the stage and queue are dropped,
     * and the same three bytes are echoed back as a type 0x5D packet before the reason is mapped
     * to an error.
     */
    private boolean isDeviceCancelRequest(int raceId, byte[] packet, int raceType) {
        if (raceType == 0x5A && raceId == 0x1C03) {
            gLogger.d(TAG, "is Device Cancel Request");
            byte sender = packet[6];
            byte recipient = packet[7];
            byte reason = packet[8];
            gLogger.d(TAG, String.format("isDeviceCancelRequest: %02X, %02X, %02X", sender, recipient, reason));
            RacePacket resp = new RacePacket((byte) 0x5B, 0x1C03, new byte[]{0x00});
            sendCommand(resp);
            if (mCurrentStage != null)
                mCurrentStage.stop();
            mStagesQueue.clear();
            RacePacket ind = new RacePacket((byte) 0x5D, 0x1C03, new byte[]{sender, recipient, reason});
            sendCommand(ind);

            // The reason is a signed byte, so values from 0xF0 up need the (byte) casts; for
            // example, 0xF4 arrives as -12 and matches case (byte) 0xf4. Reasons not listed map to
            // the unknown-reason error.
            switch (reason) {
                case 0x00:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED);
                    break;
                case 0x01:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_FAIL);
                    break;
                case 0x02:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_TIMEOUT);
                    break;
                case 0x03:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_PARTNER_LOSS);
                    break;
                case 0x04:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_NOT_ALLOWED);
                    break;
                case (byte) 0xf4://0xF4
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_DONE);
                    break;
                case (byte) 0xf3://0xF3
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_UNEXPECTED_RHO_ONGOING);
                    break;
                case (byte) 0xf2://0xF2
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_BT_OFF);
                    break;
                case (byte) 0xf1://0xF1
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_AGENT_LOST);
                    break;
                case (byte) 0xf0://0xF0
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_SP_LOST);
                    break;

                default:
                    gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.DEVICE_CANCELLED_FOTA_UNKNOWN_REASON);
                    break;
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean isLongPacketMode() {
        return mIsLongPacketMode;
    }

    protected void notifyAppListenerProgress(AgentPartnerEnum role, ILorvevelFotaStage currentStage, int completedTaskCount, int totalTaskCount) {
        // Progress is the completed stages plus the current stage's fraction, over the stage
        // total. For example, 3 of 10 tasks with 2 of 8 stages done gives (0.3 + 2) * 100 / 8 =
        // 28.75, truncated to 28.
        float base = (float) completedTaskCount / totalTaskCount + mCompletedStageCount;
        int progress = (int) (base * 100.0f / mTotalStageCount);

        gLorvevelFotaListenerMgr.onProgressUpdated(currentStage.getClass().getSimpleName(), mCompletedStageCount, mTotalStageCount,
                completedTaskCount, totalTaskCount, progress);
    }

    /**
     * Hook run after a reconnect from a role switch, commit or busy flow; empty here so subclasses
     * can fill it.
     */
    protected void queryAfterConnected() {
        // customize as you like
    }

    /**
     * Drains the current queue into a new one, dropping every stage in the current stage's skip
     * list for this type and keeping the rest in order. mStagesQueue is left empty, so the caller
     * must assign the result.
     */
    Queue<ILorvevelFotaStage> reGenStageQueue(SKIP_TYPE type) {
        Queue<ILorvevelFotaStage> newStageQueue = new ConcurrentLinkedQueue<>();
        LinkedList<FotaStage> stagesForSkip = mCurrentStage.getStagesForSkip(type);

        while (mStagesQueue.size() > 0) {
            ILorvevelFotaStage tmp = mStagesQueue.poll();
            if (stagesForSkip.contains(tmp)) {
                continue;
            } else {
                newStageQueue.add(tmp);
            }
        }

        return newStageQueue;
    }

    //-----------------------------------------------------------------------------------------------
    // FOTA listeners for application layer
    //-----------------------------------------------------------------------------------------------
    public void addListener(String name, LorvevelFotaListener listener) {
        gLorvevelFotaListenerMgr.addListener(name, listener);
    }

    public void removeListener(String name) {
        gLorvevelFotaListenerMgr.removeListener(name);
    }

    /**
     * Replaces the queue with a new concurrent one after clearing the old one. The completed count
     * is reset only when an old queue existed.
     */
    protected void renewStageQueue() {
        if (mStagesQueue != null) {
            mStagesQueue.clear();
            mCompletedStageCount = 0;
        }
        mStagesQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * The recipient byte is 0x01 for a single device and 0x03 for TWS, and the first payload byte
     * is 0x07. Reason 0x01 is used after a stage error and 0x02 after retries run out.
     */
    private void sendCancelCmdByReason(byte reason) {
        byte recipient = (byte) 0x01;
        if (mIsTws)
            recipient = (byte) 0x03;
        RacePacket cancelCmd = new RacePacket((byte) 0x5A, 0x1C03, new byte[]{0x07, recipient, reason});
        sendCommand(cancelCmd);
    }

    /**
     * Each state is two bytes, low byte first; for example, {0x01, 0x03} packs to 0x0301.
     * Listeners get the hex text and the value before handleTwsQueriedStates picks the next
     * action.
     */
    public void setAgentClientFotaState(byte[] agent_state, byte[] partner_state) {
        String stateEnum = Converter.byte2HexStr(agent_state);
        gLogger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + stateEnum);
        gLorvevelFotaListenerMgr.notifyStageEnum(AgentPartnerEnum.AGENT.getId(), stateEnum, Converter.bytesToU16(agent_state[1], agent_state[0]));

        stateEnum = Converter.byte2HexStr(partner_state);
        gLogger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + stateEnum);
        gLorvevelFotaListenerMgr.notifyStageEnum(AgentPartnerEnum.PARTNER.getId(), stateEnum, Converter.bytesToU16(partner_state[1], partner_state[0]));
        mAgentFotaState = (agent_state[0] & 0xFF) | (agent_state[1] & 0xFF) << 8;
        mPartnerFotaState = (partner_state[0] & 0xFF) | (partner_state[1] & 0xFF) << 8;

        handleTwsQueriedStates();
    }

    public void setAgentIsRight(boolean agentIsRight) {
        mIsAgentRight = agentIsRight;
        gLorvevelFotaListenerMgr.notifyAgentIsRight(agentIsRight);
    }

    /**
     * The converter turns the version bytes into text, which is stored and sent to listeners under
     * the agent id; the client setter below does the same for the partner.
     */
    public void setAgentVersion(byte[] version) {
        mAgentVersion = Converter.hexToAsciiString(version);
        gLorvevelFotaListenerMgr.notifyVersion(AgentPartnerEnum.AGENT.getId(), mAgentVersion);
    }

    public void setClientVersion(byte[] version) {
        mClientVersion = Converter.hexToAsciiString(version);
        gLorvevelFotaListenerMgr.notifyVersion(AgentPartnerEnum.PARTNER.getId(), mClientVersion);
    }

    public void setFlashOperationAllowed(boolean flag) {
        this.mIsFlashOperationAllowed = flag;
    }

    public void setFotaAgentPartitionLength(int len) {
        this.mFotaAgentPartitionLength = len;
    }

    public void setFotaPartnerPartitionLength(int len) {
        this.mFotaPartnerPartitionLength = len;
    }

    public int getFotaAgentPartitionLength() {
        return this.mFotaAgentPartitionLength;
    }

    public int getFotaPartnerPartitionLength() {
        return this.mFotaPartnerPartitionLength;
    }

    /**
     * Packs the two-byte state as setAgentClientFotaState does, reports it for the agent, and lets
     * handleQueriedStates choose the action.
     */
    public void setHistoryState(byte[] state) {
        gLogger.d(TAG, "setHistoryState");
        String stateEnum = Converter.byte2HexStr(state);
        gLogger.d(TAG, "RACE_FOTA_QUERY_STATE resp state: " + stateEnum);
        gLorvevelFotaListenerMgr.notifyStageEnum(AgentPartnerEnum.AGENT.getId(), stateEnum, Converter.bytesToU16(state[1], state[0]));
        mHistoryState = (state[0] & 0xFF) | (state[1] & 0xFF) << 8;

        handleQueriedStates();
    }

    /**
     * Writes the same class-wide poll delay that the start methods set from programInterval, so
     * the last call wins.
     */
    public void setLongPacketCmdDelay(int delayMs) {
        FotaStage.setDelayPollTime(delayMs);
    }

    public void setPartitionId(byte id) {
        this.mPartitionId = id;
    }

    /**
     * stage queue start management
     */
    protected void startPollStagetQueue() {
        // Marks busy, resets progress to the queue as it stands, and starts the first stage. An
        // empty queue, or an exception thrown while starting, is reported as EXCEPTION.
        try {
            mIsBusy = true;
            mTotalStageCount = mStagesQueue.size();
            mCompletedStageCount = 0;
            mCurrentStage = mStagesQueue.poll();
            if (mCurrentStage != null)
                mCurrentStage.start();
            else
                gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.EXCEPTION);
        } catch (Exception e) {
            gLogger.e(e);
            gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.EXCEPTION);
        }
    }

    public void startRspTimer() {
        startRspTimer(TIMEOUT_RACE_CMD_NOT_RSP);
    }

    /**
     * Replaces any running response timer with a one-shot RetryTask after the given number of ms.
     * stopRspRelatedTimer re-enters the timer lock this thread already holds. If the lock is not
     * won within 3000 ms, no timer is armed.
     */
    public void startRspTimer(int millisecond) {
        gLogger.d(TAG, "startRspTimer");
        try {
            if (mUnfairTimerLocker.tryLock() || mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {

                stopRspRelatedTimer();

                mTimerForRspTimeout = new Timer();
                mTimerTaskForRspTimeout = new RetryTask();
                mTimerForRspTimeout.schedule(mTimerTaskForRspTimeout, millisecond);
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (mUnfairTimerLocker.isHeldByCurrentThread())
                mUnfairTimerLocker.unlock();
        }
    }

    /**
     * Sends the packet's FOTA-mode raw bytes and returns the host's send result.
     */
    public boolean sendCommand(RacePacket cmd) {
        return mAbstractHost.send(cmd.getRawFotaMode());
    }

    public boolean sendCommand(byte[] cmd) {
        return mAbstractHost.send(cmd);
    }

    //-----------------------------------------------------------------------------------------------
    // [Others]
    //-----------------------------------------------------------------------------------------------
    public void startResumableEraseProgramFotaV2Storage() {
        // Single update stage order: start, query state, start transaction, erase status, compare,
        // state 0x0200, erase, state 0x0201, state 0x0210, write flash, integrity check, state
        // 0x0211, then the query state stage again. That gives 13 queue entries as the progress
        // total.
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startResumableEraseProgramFotaV2Storage Ver:3.0.4.2021102210");
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_Start(this, false));
        FotaStage queryState = new FotaStage_10_QueryState(this);
        mStagesQueue.offer(queryState);
        mStagesQueue.offer(new FotaStage_11_StartTranscation(this));
        FotaStage getPartitionEraseStatus = new FotaStage_12_GetEraseStatus(this);
        FotaStage comparePartitionV2 = new FotaStage_13_ComparePartition(this);
        FotaStage writeState_eraseStart = new FotaStage_00_WriteState(this, 0x0200);
        FotaStage diffFlashPartitionErase = new FotaStage_14_ErasePartition(this);
        FotaStage writeState_eraseComplete = new FotaStage_00_WriteState(this, 0x0201);
        FotaStage writeState_writeStart = new FotaStage_00_WriteState(this, 0x0210);
        FotaStage programDiffFota = new FotaStage_15_WriteFlash(this);
        FotaStage checkIntegrity = new FotaStage_00_CheckIntegrity(this);
        FotaStage writeState_integrityCheckSuccess = new FotaStage_00_WriteState(this, 0x0211);

        /*for compare partition*/
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, comparePartitionV2);
        /*for erase*/
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, comparePartitionV2);
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeState_eraseStart);
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, diffFlashPartitionErase);

        // The compare stage can skip the erase and its start state, or with All_stages everything
        // through write flash, leaving the integrity check, the 0x0211 state and the final query.
        comparePartitionV2.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeState_eraseStart);
        comparePartitionV2.addStageForPartialSkip(SKIP_TYPE.Erase_stages, diffFlashPartitionErase);
        /*for program*/
        comparePartitionV2.addStageForPartialSkip(SKIP_TYPE.All_stages, writeState_eraseStart);
        comparePartitionV2.addStageForPartialSkip(SKIP_TYPE.All_stages, diffFlashPartitionErase);
        comparePartitionV2.addStageForPartialSkip(SKIP_TYPE.All_stages, writeState_eraseComplete);
        comparePartitionV2.addStageForPartialSkip(SKIP_TYPE.All_stages, writeState_writeStart);
        comparePartitionV2.addStageForPartialSkip(SKIP_TYPE.All_stages, programDiffFota);

        mStagesQueue.offer(getPartitionEraseStatus);
        mStagesQueue.offer(comparePartitionV2);

        mStagesQueue.offer(writeState_eraseStart);
        mStagesQueue.offer(diffFlashPartitionErase);
        mStagesQueue.offer(writeState_eraseComplete);

        mStagesQueue.offer(writeState_writeStart);
        mStagesQueue.offer(programDiffFota);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(writeState_integrityCheckSuccess);
        // The same queryState object is offered a second time so the state is read again at the
        // end; it is in no skip list, so reGenStageQueue keeps both entries.
        mStagesQueue.offer(queryState);

        startPollStagetQueue();
    }

    /**
     * Runs a one-stage queue holding only the cancel stage, with the given reason and the current
     * TWS flag. It clears mIsDeviceCancelled so the cancel response is handled.
     */
    public void startSendCancelCmd(byte reason) {
        mIsDeviceCancelled = false;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_Cancel(this, mIsTws, reason));
        startPollStagetQueue();
    }

    /**
     * TWS stage order: start, TWS query, TWS erase status, TWS compare, agent and TWS start
     * transaction, agent and TWS state 0x0300, erase, agent and TWS state 0x0301, agent state
     * 0x0310, TWS write flash, integrity check, state 0x0311, then the TWS query again, 16 entries
     * in all.
     */
    public void startTwsResumableEraseFotaV2Storage() {
        mIsDeviceCancelled = false;
        gLogger.d(TAG, "startTwsResumableEraseFotaV2Storage Ver:3.0.4.2021102210");
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_Start(this, true));
        FotaStage queryState = new FotaStage_20_TwsQueryState(this);
        mStagesQueue.offer(queryState);

        FotaStage getPartitionEraseStatus = new FotaStage_22_TwsGetEraseStatus(this);
        FotaStage comparePartition = new FotaStage_23_TwsComparePartition(this);
        FotaStage startTranscation = new FotaStage_11_StartTranscation(this);
        FotaStage twsStartTranscation = new FotaStage_20_TwsStartTranscation(this);
        FotaStage writeState_eraseStart = new FotaStage_00_WriteState(this, 0x0300);
        FotaStage twsWriteState_eraseStart = new FotaStage_20_TwsWriteState(this, 0x0300);
        FotaStage diffFlashPartitionErase = new FotaStage_24_TwsErasePartition(this);
        FotaStage writeState_eraseComplete = new FotaStage_00_WriteState(this, 0x0301);
        FotaStage twsWriteState_eraseComplete = new FotaStage_20_TwsWriteState(this, 0x0301);
        FotaStage writeState_writeStart = new FotaStage_00_WriteState(this, 0x0310);
        FotaStage programDiffFota = new FotaStage_25_TwsWriteFlash(this);
        FotaStage checkIntegrity = new FotaStage_00_CheckIntegrity(this);
        FotaStage writeState_integrityCheckSuccess = new FotaStage_00_WriteState(this, 0x0311);

        /* for compare partition */
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, comparePartition);
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, startTranscation);
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, writeState_eraseStart);
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, writeState_eraseComplete);

        /* for erase*/
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, comparePartition);                //skip compare
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, twsStartTranscation);            //skip tws transaction
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeState_eraseStart);          // skip agent ready erase nvm
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, twsWriteState_eraseStart);       // skip partner ready erase nvm
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, diffFlashPartitionErase);        // skip agent/partner ready erase
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeState_eraseComplete);       // skip agent finish erase nvm
        getPartitionEraseStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, twsWriteState_eraseComplete);    // skip partner finish erase nvm

        /* for program*/
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, twsStartTranscation);               //skip tws_start_trasactions
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeState_eraseStart);             //skip erase nvm
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, twsWriteState_eraseStart);          // skip _partner_ nvm
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, diffFlashPartitionErase);           // skip erase
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeState_eraseComplete);          // skip done nvm
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, twsWriteState_eraseComplete);       // skip _partner_ done nvm

        /* for partner erase */
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Partner_Erase_stages, twsStartTranscation);               //skip tws_start_trasactions
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Partner_Erase_stages, twsWriteState_eraseStart);          // skip _partner_ nvm
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Partner_Erase_stages, twsWriteState_eraseComplete);       // skip _partner_ done nvm

        /* for skip all program(written & veirfied)  */
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, twsStartTranscation);               //skip tws_start_trasactions
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeState_eraseStart);             //skip agent ready erase
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, twsWriteState_eraseStart);          // skip partner  ready erase
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, diffFlashPartitionErase);           // skip erase
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeState_eraseComplete);          // skip agent done erase
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, twsWriteState_eraseComplete);       // skip partner done erase
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeState_writeStart);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, programDiffFota);

        /* for single state update */
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Single_StateUpdate_stages, startTranscation);        // skip agent start_transaction
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Single_StateUpdate_stages, writeState_eraseStart);  // skip agent ready erase nvm
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Single_StateUpdate_stages, writeState_eraseComplete);  // skip agent finish erase nvm

        mStagesQueue.offer(getPartitionEraseStatus);

        mStagesQueue.offer(comparePartition);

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

    public boolean checkAgentIsRight() {
        return mIsAgentRight;
    }

    /**
     * Does nothing during a commit. Otherwise it stops every timer and the current stage, clears
     * the queue, and posts the cancel to the main thread. During a role switch, the posted task
     * only resets the progress role and leaves onHostInitialized to send the cancel.
     */
    private void cancelFota(boolean isTws) {
        if (mIsDoingCommit) {
            gLogger.d(TAG, "cancelFota: mIsDoingCommit = " + mIsDoingCommit);
            return;
        }

        if (mIsDoingRoleSwitch) {
            mIsCancledDuringRoleSwitch = true;
        }
        stopPingTimerTask();
        stopLongPacketTimer();
        stopRspRelatedTimer();

        if (mCurrentStage != null) {
            gLogger.d(TAG, "stopping: " + mCurrentStage.getClass().getSimpleName());
            mCurrentStage.stop();
        }

        if (mStagesQueue != null)
            mStagesQueue.clear();

        mIsTws = isTws;
        gLogger.d(TAG, "SendCancelCmd");
        // Posted to the main looper, so the cancel queue starts after this call returns; the
        // scheduler is unlocked before the cancel stage starts.
        Handler handler = new Handler(mCtx.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mProgressRoleIndex = AgentPartnerEnum.AGENT;

                    if (mIsCancledDuringRoleSwitch)
                        return;

                    mAbstractHost.unlockScheduler("LorvevelFOTA");
                    startSendCancelCmd((byte) 0x00);
                } catch (Exception e) {
                    gLogger.e(e);
                }
            }
        });
    }

    /**
     * Cancels with whichever TWS flag was set last.
     */
    public void cancel() {
        cancelFota(this.mIsTws);
    }

    /**
     * Stops any running long-packet thread and starts a fresh one under the long-packet lock;
     * nothing starts if the lock is not won within 3000 ms.
     */
    public void startLongPacketTimer() {
        gLogger.d(TAG, "startLongPacketTimer()");
        try {
            if (mUnfairLongPktTimerLocker.tryLock() || mUnfairLongPktTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                stopLongPacketTimer();
                mTimerForLongPacket = new LongPacketTimer();
                mTimerForLongPacket.start();
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (mUnfairLongPktTimerLocker.isHeldByCurrentThread())
                mUnfairLongPktTimerLocker.unlock();
        }
    }

    public void stopLongPacketTimer() {
        gLogger.d(TAG, "stopLongPacketTimer()");

        try {
            // Interrupts only a live thread; a reference to a finished thread stays in place until
            // the next start replaces it.
            if ((mUnfairLongPktTimerLocker.tryLock() || mUnfairLongPktTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) &&
                    mTimerForLongPacket != null && mTimerForLongPacket.isAlive()) {
                mTimerForLongPacket.interrupt();
                mTimerForLongPacket = null;
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (mUnfairLongPktTimerLocker.isHeldByCurrentThread())
                mUnfairLongPktTimerLocker.unlock();
        }
    }

    public void setSmartPhoneBleInfo(byte[] addr, byte addr_type) {
        mSmartPhoneBleAddr = addr;
        mSmartPhoneBleAddrType = addr_type;
    }

    /**
     * Cancels both the timer and its task. If the timer lock stays busy for 3000 ms, nothing is
     * cancelled and a pending RetryTask can still fire.
     */
    void stopRspRelatedTimer() {
        gLogger.d(TAG, "stopRspRelatedTimer");

        try {
            if (mUnfairTimerLocker.tryLock() || mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                }

                if (mTimerTaskForRspTimeout != null) {
                    mTimerTaskForRspTimeout.cancel();
                    mTimerTaskForRspTimeout = null;
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (mUnfairTimerLocker.isHeldByCurrentThread())
                mUnfairTimerLocker.unlock();
        }
    }

    /**
     * With no commands left, the stage waits for responses under the 9000 ms timer. In long-packet
     * mode the next command goes only when no response is pending, leaving other sends to the
     * long-packet thread; otherwise it goes when this packet's type matches the stage's response
     * type.
     */
    private void actionAfterStageNotCompleted(int raceType) {
        if (mCurrentStage.isCmdQueueEmpty()) { // no more cmds to be sent, wait for rsp
            gLogger.d(TAG, "mCurrentStage.isCmdQueueEmpty()");
            startRspTimer();
        } else {
            if (mIsLongPacketMode) {
                // send the next cmd once no response is pending
                if (mCurrentStage.getWaitingRespCount() == 0) {
                    stopLongPacketTimer();
                    gLogger.d(TAG, mCurrentStage.getClass().getSimpleName() + ": send next cmd");
                    mCurrentStage.pollCmdQueue();
                }
            } else {
                if (raceType == mCurrentStage.getRespType()) {
                    gLogger.d(TAG, mCurrentStage.getClass().getSimpleName() + ": send next cmd");
                    mCurrentStage.pollCmdQueue();
                }
            }
        }
    }

    /**
     * Runs when the response timer or the long-packet thread gives up, and does nothing on a
     * closed host or with no stage. A pending cancel stage ends as USER_CANCELLED. A stage at its
     * retry limit reports its error and sends cancel reason 0x02. Any other stage has its command
     * queue pre-polled again after the scheduler is unlocked.
     */
    private void retryAction() {
        gLogger.d(TAG, "retryAction()");

        if (!mAbstractHost.isOpened()) {
            gLogger.d(TAG, "disconnected");
            return;
        }

        if (mCurrentStage == null) {
            gLogger.d(TAG, "mCurrentStage is null");
            return;
        }

        try {
            if (mCurrentStage instanceof FotaStage_00_Cancel) {
                gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.USER_CANCELLED);
                mAbstractHost.unlockScheduler("LorvevelFOTA");
                mIsBusy = false;
                return;
            }
            if (mCurrentStage.isRetryUpToLimit()) { // retry up to limit
                gLorvevelFotaListenerMgr.notifyAppListenerError(mCurrentStage.getFotaStageIndex(), mCurrentStage.getErrorCode());
                sendCancelCmdByReason((byte) 0x02);
                mAbstractHost.unlockScheduler("LorvevelFOTA");
                mIsBusy = false;
            } else {
                mAbstractHost.unlockScheduler("LorvevelFOTA");
                mCurrentStage.prePoolCmdQueue();
            }
        } catch (Exception e) {
            gLogger.e(e);
        }
    }

    /**
     * Takes the timer lock, then stopPingTimerTask takes the flow lock to stop the current stage
     * and the old ping timer. Busy is set and the ping counter reset before the new fixed-rate
     * timer starts.
     */
    protected void startPingTimerTask() {
        gLogger.d(TAG, "startPingTimerTask");

        try {
            if (mUnfairTimerLocker.tryLock() || mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();

                mIsBusy = true;
                FotaStage_00_TwsPing.resetCounter();
                // Start the ping task
                mFotaPingTimer = new Timer();
                mFotaPingTimerTask = new PingTask();
                mFotaPingTimer.scheduleAtFixedRate(mFotaPingTimerTask, PING_PERIOD, PING_PERIOD);
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (mUnfairTimerLocker.isHeldByCurrentThread())
                mUnfairTimerLocker.unlock();
        }
    }

    /**
     * Uses the flow lock, the same one packet handling holds, since it also stops mCurrentStage
     * along with the ping timer.
     */
    protected void stopPingTimerTask() {
        gLogger.d(TAG, "stopPingTimerTask");
        try {

            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mCurrentStage != null) {
                    mCurrentStage.stop();
                }

                if (mFotaPingTimer != null) {
                    mFotaPingTimer.cancel();
                    mFotaPingTimer = null;
                }

                if (mFotaPingTimerTask != null) {
                    mFotaPingTimerTask.cancel();
                    mFotaPingTimerTask = null;
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread())
                mUnfairFlowLocker.unlock();
        }
    }

    /**
     * Send Ping to keep connection
     */

    private void sendPingReq() {
        // On each tick, a closed host stops pinging. Otherwise the counter is bumped; when it
        // passes 3 (for example, 4), pinging stops with PING_FAIL. Below that limit, the current
        // stage is stopped and a one-stage ping queue replaces it.
        if (!mAbstractHost.isOpened()) {
            gLogger.d(TAG, "Device is disconnected, so stop the ping task");
            stopPingTimerTask();
        } else {
            int noRespCount = FotaStage_00_TwsPing.updateCounter();
            if (noRespCount > MAX_PING_COUNT) {
                gLogger.d(TAG, "Error, the No Resp Count of Ping = " + (noRespCount - 1) + " is out of expectation");
                stopPingTimerTask();

                gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.Ping, FotaErrorEnum.PING_FAIL);
            } else {
                if (mCurrentStage != null) {
                    mCurrentStage.stop();
                }
                renewStageQueue();
                mStagesQueue.offer(new FotaStage_00_TwsPing(this, AgentPartnerEnum.AGENT.getId()));
                startPollStagetQueue();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Inner classes
    //-----------------------------------------------------------------------------------------------
    class PingTask extends TimerTask {
        /**
         * Runs on the ping Timer's own thread, not the main thread.
         */
        @Override
        public void run() {
            sendPingReq();
        }
    }

    /**
     * Polling thread for long-packet mode. It sleeps in 5 ms steps and, at each 350 ms cycle,
     * sends one more command if fewer than mLongPacketCmdCount responses are pending, then exits.
     * If 9000 ms of cycles pass without a send, it waits 1 s more and posts retryAction to the
     * main thread.
     */
    class LongPacketTimer extends Thread {
        static final int SLEEP_TIME = 5;
        /**
         * Set by interrupt() and checked after each sleep, since SystemClock.sleep does not end
         * early when the thread is interrupted.
         */
        boolean mmIsInterrupted = false;

        @Override
        public void run() {
            super.run();

            gLogger.d(TAG, "LongPacketTimer run()");
            try {
                int rsp_check_time_counter = 0, total_retry_check_time_counter = 0;
                // For example, 70 waiting steps of 5 ms fill a 350 ms cycle; after 26 cycles the
                // total is 9100, which reaches 9000 and ends the loop.
                while (!mmIsInterrupted && (total_retry_check_time_counter < TIMEOUT_RACE_CMD_NOT_RSP)) {
                    SystemClock.sleep(SLEEP_TIME);// 5ms.

                    if (mmIsInterrupted) {
                        gLogger.d(TAG, "LongPacketTimer return");
                        return;
                    }

                    if (!mAbstractHost.isOpened()) {
                        gLogger.d(TAG, "LongPacketTimer: disconnected");
                        return;
                    }

                    if (rsp_check_time_counter < TIMEOUT_LONG_PACKET) {
                        // A. Timer: waiting
                        rsp_check_time_counter += SLEEP_TIME;
                        continue;
                    } else {// B. Timer: alarm
                        total_retry_check_time_counter += rsp_check_time_counter;
                        rsp_check_time_counter = 0;
                    }

                    if (mCurrentStage == null) {
                        gLogger.d(TAG, "LongPacketTimer: mCurrentStage is null ");
                        return;
                    }

                    // For example, a limit of 4 with 1 pending gives 3, so one more command is
                    // sent. With the default limit of 1 and one pending, it gives 0 and the thread
                    // keeps waiting.
                    int next_pkt_cmd_count = mLongPacketCmdCount - mCurrentStage.getWaitingRespCount();
                    if (!mCurrentStage.isCmdQueueEmpty()) {
                        // send the next cmd only when the number of pending responses allows it
                        if (next_pkt_cmd_count > 0) {
                            mCurrentStage.pollCmdQueue();
                            gLogger.d(TAG, "LongPacketTimer: return");
                            return;
                        }
                    }
                }

                // total_retry_check_time_counter >= TIMEOUT_RACE_CMD_NOT_RSP
                if (!mmIsInterrupted && total_retry_check_time_counter >= TIMEOUT_RACE_CMD_NOT_RSP) {
                    SystemClock.sleep(1000); // 1s

                    gLogger.d(TAG, "LongPacketTimer: retryAction");
                    Handler handler = new Handler(mCtx.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            retryAction();
                        }
                    });
                }
            } catch (Exception e) {
                gLogger.e(e);
            }

            gLogger.d(TAG, "LongPacketTimer: return");
        }

        @Override
        public void interrupt() {
            gLogger.d(TAG, "LongPacketTimer: interrupt");
            mmIsInterrupted = true;
            super.interrupt();
        }
    }

    /**
     * One-shot task armed by startRspTimer. It calls retryAction on the Timer's own thread, unlike
     * the long-packet path, which posts to the main thread.
     */
    class RetryTask extends TimerTask {
        @Override
        public void run() {
            // retry
            gLogger.d(TAG, "RetryTask()");
            retryAction();
        }
    }
}
