/*
 * Drives firmware and file-system updates of one earbud or a pair over a host link. Each public
 * flow fills a queue of stages, and startPollStageQueue runs them one at a time under mFlowLocker.
 * Replies arrive through handlePacket, which lets the current stage parse them, reports progress
 * and starts the next stage once the current one completes. A 9 s timer calls retryAction when no
 * reply comes. Failures, device cancels and disconnects clear the queue and report through the
 * shared listener manager, while replies to Cmd stages fill the version, state and partition
 * fields that later stages and subclass hooks read.
 */
package com.lorvevel.libfota1562;

import android.content.Context;

import com.lorvevel.libbase.RaceCommand.constant.FotaModeId;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaErrorMsg;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.model.FotaDualSettings;
import com.lorvevel.libfota1562.model.FotaSingleSettings;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.ILorvevelFotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetBattery;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetRofsVersion;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_01_StartTranscation;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_04_CheckIntegrityStorage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_DetachReset;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_11_EraseFlashPartition;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_12_WriteFlash;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_13_GetEraseStatus;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_15_ComparePartitionFS;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetBatteryRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_01_StartTranscationRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_04_CheckIntegrityStorageRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_21_EraseFlashPartitionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_22_WriteFlashRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_23_GetEraseStatusRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_25_ComparePartitionFSRelay;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * FOTA engine for AB1562 earbuds: runs query, transfer, commit, reset and cancel flows as a queue
 * of stages with one stage active at a time. The agent is addressed directly and the partner
 * through relay (0x0D01) stages; each flow ends with a state query that hands over to
 * handleTwsQueriedStates / handleQueriedStates.
 */
public class Lorvevel1562FotaMgr {
    private static final String TAG = "Lorvevel1562FotaMgr";
    /**
     * Milliseconds that startRspTimer waits for a reply before retryAction runs, so 9000 gives 9
     * s.
     */
    private static final int TIMEOUT_RACE_CMD_NOT_RSP = 9000;
    private static final int PRE_POLL_SIZE = 4;

    /** Marks the next queried state as the first after start. */
    public static volatile boolean gIsStarting = false;

    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    protected Lorvevel1562FotaListenerMgr gLorvevel1562FotaListenerMgr = Lorvevel1562FotaListenerMgr.getInstance();
    protected Context mCtx;
    protected LorvevelLinker mLorvevelLinker;
    protected AbstractHost mAbstractHost;
    protected String mBdAddr;
    protected HostStateListener mHostStateListener;
    protected HostDataListener mHostDataListener;
    /**
     * The flow being run; renewStageQueue replaces it at the start of each flow, and it is cleared
     * on failure, cancel or disconnect.
     */
    protected Queue<ILorvevelFotaStage> mStagesQueue = new ConcurrentLinkedQueue<>();
    /**
     * State from the agent's last query reply, combined from the reply's two state bytes with the
     * low byte first; it stays 0xFFFF until the first reply arrives.
     */
    protected volatile int mAgentFotaState = 0xFFFF;
    /**
     * Same for the partner, read through the relay.
     */
    protected volatile int mPartnerFotaState = 0xFFFF;
    protected boolean mIsTws = false;
    /**
     * Set when the link drops during a commit, so that the reinitialized host queries the earbuds
     * again; startNextStage clears it once a flow finishes outside a commit.
     */
    protected volatile boolean mIsReOpen = false;
    protected boolean mIsAgentRightSide = false;
    protected boolean mIsNeedToUpdateFileSystem = false;
    /**
     * True from startTransfer until a failure, device cancel, host error or unexpected disconnect.
     * While it is true, host initialization triggers a new query and a disconnect is reported as
     * unexpected.
     */
    protected volatile boolean mIsBusy = false;
    public volatile boolean mIsFlashOperationAllowed = true;
    protected FotaSingleSettings mFotaSingleSettings = new FotaSingleSettings();
    protected FotaDualSettings mFotaDualSettings = new FotaDualSettings();
    public AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;

    private ILorvevelFotaStage mCurrentStage;
    /**
     * Counts for the running flow: the total is the queue size when polling starts, and each stage
     * that completes or needs no reply adds one to the completed count.
     */
    private int mTotalStageCount, mCompletedStageCount;
    private boolean mIsBackgroundMode = false;
    private Dst mAwsPeerDst = defaultPeerDst();
    /**
     * Storage type from the latest partition reply; in a dual flow the partner's reply comes
     * second and overwrites the agent's.
     */
    private byte mFotaStorageType = 0;
    /**
     * Index 0 holds the agent's partition and index 1 the partner's, both filled by
     * partitionStage.
     */
    private final int[] mPartitionAddress = new int[2];
    private final int[] mPartitionLength = new int[2];
    private final FotaDualInfo mDualInfo = new FotaDualInfo();
    /**
     * Serializes startPollStageQueue, handlePacket and retryAction, which can run on different
     * threads (the timer runs retryAction on its own thread). Because the lock is reentrant, a
     * flow started from a reply callback on the same thread can take it again.
     */
    private final ReentrantLock mFlowLocker = new ReentrantLock();
    /**
     * At most one pending timer, because startRspTimer cancels the old one first.
     */
    private Timer mRspTimer;

    public Lorvevel1562FotaMgr(Context ctx) {
        mCtx = ctx;
        mHostDataListener = new HostDataListener() {
            @Override
            public boolean onHostPacketReceived(byte[] packet) {
                return handlePacket(packet);
            }

            @Override
            public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {
            }
        };
        mHostStateListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
                // Each connect switches the host to the H4 transport before initializing it.
                mAbstractHost.changeTransport(AbstractTransport.Type.H4);
                mAbstractHost.init();
            }

            @Override
            public void onHostDisconnected() {
                gLogger.d(TAG, "onHostDisconnected");
                // Nothing in flight can be answered after a drop, so the timer, the started flag,
                // the queue and the current stage are all cleared first.
                stopRspTimer();
                RacePacket.setIsFotaStarted(false);
                mStagesQueue.clear();
                mCurrentStage = null;
                // A commit or reset reboots the earbuds: the link is reopened and queried again.
                if (FotaStage.gIsDoingCommit) {
                    mIsReOpen = true;
                    mAbstractHost.reopen();
                } else if (mIsBusy) {
                    mIsBusy = false;
                    gLorvevel1562FotaListenerMgr.notifyAppListenerUnexpectedlyDisconnected();
                }
            }

            @Override
            public void onHostInitialized() {
                // Only a reopen after a commit or a running transfer leads to a fresh query;
                // mIsTws then picks the dual or the single query.
                if (mIsReOpen || mIsBusy) {
                    queryAfterConnected();
                }
            }

            @Override
            public void onHostError(int errorCode) {
                gLogger.d(TAG, "onHostError: " + errorCode);
                // A host error only clears busy and reports CONNECTION_ERROR; the queue and the
                // timer are left as they are.
                mIsBusy = false;
                gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.CONNECTION_ERROR);
            }

            @Override
            public void onHostWaitingConnectable() {
            }
        };
    }

    /**
     * Takes the context from the linker and looks up the host by address. If the linker has no
     * host for that address, mAbstractHost stays null, no listeners are registered and no packets
     * reach handlePacket.
     */
    public Lorvevel1562FotaMgr(String bdAddr, LorvevelLinker lorvevelLinker) {
        this(lorvevelLinker.getContext());
        mBdAddr = bdAddr;
        mLorvevelLinker = lorvevelLinker;
        mAbstractHost = lorvevelLinker.getHost(bdAddr);
        if (mAbstractHost != null) {
            // Both listeners are registered under TAG, the key destroy uses to remove them.
            mAbstractHost.addHostStateListener(TAG, mHostStateListener);
            mAbstractHost.addHostDataListener(TAG, mHostDataListener);
        }
    }

    private static Dst defaultPeerDst() {
        Dst dst = new Dst();
        dst.Type = 0x05;
        dst.Id = 0x00;
        return dst;
    }

    //-----------------------------------------------------------------------------------------------
    // API
    //-----------------------------------------------------------------------------------------------
    public void addListener(String name, Lorvevel1562FotaListener listener) {
        gLorvevel1562FotaListenerMgr.addListener(name, listener);
    }

    public void removeListener(String name) {
        gLorvevel1562FotaListenerMgr.removeListener(name);
    }

    /**
     * Stops the reply timer and unregisters both listeners by TAG; the queue is left as it is.
     */
    public void destroy() {
        mIsBusy = false;
        stopRspTimer();
        if (mAbstractHost != null) {
            mAbstractHost.removeHostStateListener(TAG);
            mAbstractHost.removeHostDataListener(TAG);
        }
    }

    /**
     * Maps an ordinal of FotaErrorEnum to its message. With N enum values, indexes 0 to N-1 find a
     * message, and N or higher returns Unknown Error.
     */
    public String findErrorMsg(int errorEnum) {
        FotaErrorEnum[] errors = FotaErrorEnum.values();
        return errorEnum < errors.length ? FotaErrorMsg.findErrorMsg(errors[errorEnum]) : "Unknown Error";
    }

    public LinkParam getLinkParam() {
        return mAbstractHost == null ? null : mAbstractHost.getLinkParam();
    }

    /**
     * Read when startStage builds the start command, so a change only affects flows queued
     * afterwards.
     */
    public void setBackgroundMode(boolean isBackgroundMode) {
        mIsBackgroundMode = isBackgroundMode;
    }

    public boolean isBackgroundMode() {
        return mIsBackgroundMode;
    }

    /**
     * Clears the current queue and swaps in a new one; startPollStageQueue sizes the flow from
     * whatever is offered after this.
     */
    protected void renewStageQueue() {
        mStagesQueue.clear();
        mStagesQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * mIsTws, set by the last started flow, decides between the dual and the single query.
     */
    protected void queryAfterConnected() {
        if (mIsTws) {
            queryDualFotaInfo();
        } else {
            querySingleFotaInfo();
        }
    }

    /** Agent channel, both versions and both FOTA states; ends in handleTwsQueriedStates. */
    public void queryDualFotaInfo() {
        // The partner's state query goes last because its reply fires onDualFotaInfoUpdated and
        // handleTwsQueriedStates, which need the channel, both versions and the agent's state
        // already stored.
        renewStageQueue();
        mStagesQueue.offer(agentChannelStage());
        mStagesQueue.offer(versionStage(AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(versionStage(AgentPartnerEnum.PARTNER.getId()));
        mStagesQueue.offer(queryStateStage(false, true));
        mStagesQueue.offer(queryStateStage(true, true));
        startPollStageQueue();
    }

    /** Agent channel, version and FOTA state; ends in handleQueriedStates. */
    public void querySingleFotaInfo() {
        renewStageQueue();
        mStagesQueue.offer(agentChannelStage());
        mStagesQueue.offer(versionStage(AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(queryStateStage(false, false));
        startPollStageQueue();
    }

    /** Reads the file-system (ROFS) version of the agent, the partner or both. */
    public void getRofsVersion(AgentPartnerEnum role) {
        // AGENT queues only the direct read and PARTNER only the relay read; any other role queues
        // both, agent first.
        renewStageQueue();
        if (role != AgentPartnerEnum.PARTNER) {
            mStagesQueue.offer(new FotaStage_00_GetRofsVersion(this));
        }
        if (role != AgentPartnerEnum.AGENT) {
            // Anonymous stage that sends the same read wrapped in a relay (outer 0x0D01, inner
            // 0x1D02) and reports the answer as the partner's version.
            mStagesQueue.offer(new FotaStage_00_GetRofsVersion(this) {
                {
                    mRaceId = 0x0D01;
                    mRaceRespType = 0x5D;
                    mRelayRaceId = 0x1D02;
                    mRelayRaceRespType = 0x5B;
                    mIsRelay = true;
                }

                @Override
                protected void placeCmd(RacePacket cmd) {
                    RacePacket relay = createWrappedRelayPacket(cmd);
                    mCmdPacketQueue.offer(relay);
                    mCmdPacketMap.put(TAG, relay);
                }

                @Override
                protected void passToMgr(byte[] version) {
                    gLorvevel1562FotaListenerMgr.onFileSystemVersionReceived(AgentPartnerEnum.PARTNER, Converter.hexToAsciiString(version));
                }
            });
        }
        startPollStageQueue();
    }

    public void setAgentRofsVersion(byte[] version) {
        gLorvevel1562FotaListenerMgr.onFileSystemVersionReceived(AgentPartnerEnum.AGENT, Converter.hexToAsciiString(version));
    }

    /** Programs both earbuds: the agent directly, the partner through relay stages. */
    public void startDualFota(String agentFilePath, String partnerFilePath, FotaDualSettings settings) {
        // mIsTws and the settings are set before the files are opened, so a missing file still
        // leaves the manager in dual mode with these settings.
        mIsTws = true;
        mFotaDualSettings = settings;
        InputStream agentImage = null, partnerImage;
        try {
            agentImage = new FileInputStream(new File(agentFilePath));
            partnerImage = new FileInputStream(new File(partnerFilePath));
        } catch (FileNotFoundException e) {
            // If the agent image opened but the partner image did not, the agent stream is closed
            // before the error is reported, and nothing is queued.
            if (agentImage != null) {
                try {
                    agentImage.close();
                } catch (IOException ignored) {
                }
            }
            gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }
        // Restoring the file system writes state 0x0322 at the end and any other action writes
        // 0x0311. The same flag selects the file-system partition and the compare stages instead
        // of the integrity checks.
        boolean isFileSystem = settings.actionEnum == FotaDualActionEnum.RestoreNewFileSystem;
        int doneState = isFileSystem ? 0x0322 : 0x0311;
        startTransfer();
        renewStageQueue();
        // Stage order: both batteries, one start for recipient 0x03, partition info for the agent
        // and then the partner. From the transactions on, each step runs on the partner through
        // the relay before it runs on the agent.
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
        mStagesQueue.offer(startStage((byte) 0x03));
        mStagesQueue.offer(partitionStage(false, isFileSystem));
        mStagesQueue.offer(partitionStage(true, isFileSystem));
        mStagesQueue.offer(new FotaStage_01_StartTranscationRelay(this));
        mStagesQueue.offer(new FotaStage_01_StartTranscation(this));
        // The open image streams go to the erase-status stages; this method does not close them.
        mStagesQueue.offer(new FotaStage_23_GetEraseStatusRelay(this, partnerImage));
        mStagesQueue.offer(new FotaStage_13_GetEraseStatus(this, agentImage));
        mStagesQueue.offer(new FotaStage_21_EraseFlashPartitionRelay(this));
        mStagesQueue.offer(new FotaStage_11_EraseFlashPartition(this));
        mStagesQueue.offer(new FotaStage_22_WriteFlashRelay(this));
        mStagesQueue.offer(new FotaStage_12_WriteFlash(this));
        if (isFileSystem) {
            mStagesQueue.offer(new FotaStage_25_ComparePartitionFSRelay(this));
            mStagesQueue.offer(new FotaStage_15_ComparePartitionFS(this));
        } else {
            mStagesQueue.offer(new FotaStage_04_CheckIntegrityStorageRelay(this));
            mStagesQueue.offer(new FotaStage_04_CheckIntegrityStorage(this));
        }
        // Both earbuds get the final state, partner first. The two queries that follow read the
        // states back, and the partner's reply ends the flow in handleTwsQueriedStates.
        mStagesQueue.offer(writeStateStage(true, doneState));
        mStagesQueue.offer(writeStateStage(false, doneState));
        mStagesQueue.offer(queryStateStage(false, true));
        mStagesQueue.offer(queryStateStage(true, true));
        startPollStageQueue();
    }

    /** Programs a single earbud. */
    public void startSingleFota(String filePath, FotaSingleSettings settings, byte role) {
        // mIsTws and the settings are set before the file is opened, so a missing file still
        // leaves them changed.
        mIsTws = false;
        mFotaSingleSettings = settings;
        InputStream image;
        try {
            image = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }
        boolean isFileSystem = settings.actionEnum == FotaSingleActionEnum.RestoreNewFileSystem;
        startTransfer();
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        mStagesQueue.offer(startStage((byte) 0x01));
        mStagesQueue.offer(partitionStage(false, isFileSystem));
        mStagesQueue.offer(new FotaStage_01_StartTranscation(this));
        mStagesQueue.offer(new FotaStage_13_GetEraseStatus(this, image));
        mStagesQueue.offer(new FotaStage_11_EraseFlashPartition(this));
        mStagesQueue.offer(new FotaStage_12_WriteFlash(this));
        mStagesQueue.offer(isFileSystem ? new FotaStage_15_ComparePartitionFS(this) : new FotaStage_04_CheckIntegrityStorage(this));
        // The single flow writes 0x0222 for a file-system restore and 0x0211 otherwise, then
        // queries the agent, whose reply ends in handleQueriedStates.
        mStagesQueue.offer(writeStateStage(false, isFileSystem ? 0x0222 : 0x0211));
        mStagesQueue.offer(queryStateStage(false, false));
        startPollStageQueue();
    }

    private void startTransfer() {
        // Resets the per-transfer flags: no reopen pending, busy until an error or disconnect, and
        // progress starting with the agent.
        gIsStarting = false;
        mIsReOpen = false;
        mIsBusy = true;
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    public void startTwsCommit(int batteryThreshold) {
        // Overwrites the threshold in the settings kept from the last dual transfer;
        // getBatteryThreshold returns it while mIsTws is true.
        mFotaDualSettings.batteryThreshold = batteryThreshold;
        startTwsCommit();
    }

    public void startTwsCommit() {
        mIsTws = true;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
        // The commit goes only to the agent, as 0x1C11 with no payload, after both batteries are
        // read. commitStage marks the commit so that the following disconnect leads to a reopen.
        mStagesQueue.offer(commitStage(0x1C11, (byte) 0x5A, null));
        startPollStageQueue();
    }

    public void startSingleCommit(int batteryThreshold) {
        mFotaSingleSettings.batteryThreshold = batteryThreshold;
        startSingleCommit();
    }

    public void startSingleCommit() {
        mIsTws = false;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        // Sent without a wanted response; the earbud reboots.
        mStagesQueue.offer(commitStage(0x1C02, (byte) 0x5C, new byte[]{0x00}));
        startPollStageQueue();
    }

    public void startTwsReset(int batteryThreshold) {
        mFotaDualSettings.batteryThreshold = batteryThreshold;
        startTwsReset();
    }

    public void startTwsReset() {
        mIsTws = true;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        mStagesQueue.offer(new FotaStage_00_GetBatteryRelay(this));
        // The pair is reset by one stage, after both batteries are read.
        mStagesQueue.offer(new FotaStage_05_DetachReset(this));
        startPollStageQueue();
    }

    public void startSingleReset(int batteryThreshold) {
        mFotaSingleSettings.batteryThreshold = batteryThreshold;
        startSingleReset();
    }

    public void startSingleReset() {
        mIsTws = false;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_GetBattery(this));
        mStagesQueue.offer(new FotaStage_05_DetachReset(this));
        startPollStageQueue();
    }

    public void cancelDualFota() {
        cancelFota((byte) 0x03);
    }

    public void cancelSingleFota() {
        cancelFota((byte) 0x01);
    }

    /**
     * Does nothing once a commit is under way. Otherwise it stops the timer and the current stage,
     * and replaces the queue with a single cancel command for the given recipient; a successful
     * reply to that command clears the started flag.
     */
    private void cancelFota(byte recipient) {
        if (FotaStage.gIsDoingCommit) {
            return;
        }
        stopRspTimer();
        if (mCurrentStage != null) {
            mCurrentStage.stop();
        }
        renewStageQueue();
        mStagesQueue.offer(new Cmd("Cancel", 0x1C03, (byte) 0x5A, new byte[]{0x07, recipient, 0x00}, (byte) 0x5B, false) {
            @Override
            void onSuccess(byte[] packet) {
                RacePacket.setIsFotaStarted(false);
            }
        });
        if (mAbstractHost != null) {
            // Unlocks the scheduler so the cancel is not held behind a command of the stopped
            // stage.
            mAbstractHost.unlockScheduler("LorvevelFOTA");
        }
        startPollStageQueue();
    }

    //-----------------------------------------------------------------------------------------------
    // For subclasses and stages
    //-----------------------------------------------------------------------------------------------
    protected void notifyCommitComplete() {
    }

    /**
     * The stage name is the simple class name. The stage counts come from the running flow and the
     * task counts from the stage.
     */
    protected void notifyAppListenerProgress(AgentPartnerEnum role, ILorvevelFotaStage stage, int completedTaskCount, int totalTaskCount) {
        gLorvevel1562FotaListenerMgr.onProgressUpdated(stage.getClass().getSimpleName(), mCompletedStageCount, mTotalStageCount,
                completedTaskCount, totalTaskCount);
    }

    /**
     * Hook called at the end of a single query with the agent's state, assembled low byte first;
     * it is empty here.
     */
    protected void handleQueriedStates(int state) {
    }

    /**
     * Hook called once the partner's state from a TWS query is stored and onDualFotaInfoUpdated
     * has fired; mAgentFotaState and mPartnerFotaState then hold both states.
     */
    protected void handleTwsQueriedStates() {
    }

    public AbstractHost getHost() {
        return mAbstractHost;
    }

    public Dst getAwsPeerDst() {
        return mAwsPeerDst;
    }

    public int getPrePollSize() {
        return PRE_POLL_SIZE;
    }

    public int getBatteryThreshold() {
        return mIsTws ? mFotaDualSettings.batteryThreshold : mFotaSingleSettings.batteryThreshold;
    }

    public byte getFotaStorageType() {
        return mFotaStorageType;
    }

    /**
     * role is used directly as the array index: 0 reads what the agent's partition reply stored
     * and 1 the partner's. Any other value throws ArrayIndexOutOfBoundsException.
     */
    public int getPartitionAddress(byte role) {
        return mPartitionAddress[role];
    }

    public int getPartitionLength(byte role) {
        return mPartitionLength[role];
    }

    /**
     * Restarts the 9 s reply timeout: the previous timer is cancelled and a new one runs
     * retryAction on its own thread.
     */
    public void startRspTimer() {
        stopRspTimer();
        Timer timer = new Timer();
        mRspTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                retryAction();
            }
        }, TIMEOUT_RACE_CMD_NOT_RSP);
    }

    private void stopRspTimer() {
        // Reads and clears the field before cancelling, so a second call finds nothing to cancel.
        Timer timer = mRspTimer;
        mRspTimer = null;
        if (timer != null) {
            timer.cancel();
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Stage queue
    //-----------------------------------------------------------------------------------------------
    private void startPollStageQueue() {
        // The total is taken from the queue as built, for example 5 for queryDualFotaInfo.
        // startNextStage runs under the lock, so no reply is handled while the first stage starts.
        mFlowLocker.lock();
        try {
            mTotalStageCount = mStagesQueue.size();
            mCompletedStageCount = 0;
            startNextStage(null);
        } finally {
            mFlowLocker.unlock();
        }
    }

    /** Starts the next queued stage; stages with nothing to send count as done at once. */
    private void startNextStage(String lastStageName) {
        // Loops so that stages with no tasks after start() are passed over in one call; a stage
        // with tasks returns here and waits for handlePacket.
        while (true) {
            mCurrentStage = mStagesQueue.poll();
            if (mCurrentStage == null) {
                // With an empty queue, the flow is reported completed under the last stage's name
                // (null if the flow had no stages) and the scheduler lock is released.
                gLorvevel1562FotaListenerMgr.notifyAppListenerCompleted("Completed: " + lastStageName);
                // A reopen flag raised by a commit is kept while the commit is still marked, and
                // is cleared once any other flow finishes.
                if (mIsReOpen && !FotaStage.gIsDoingCommit) {
                    mIsReOpen = false;
                }
                if (mAbstractHost != null) {
                    mAbstractHost.unlockScheduler("LorvevelFOTA");
                }
                return;
            }
            lastStageName = mCurrentStage.getClass().getSimpleName();
            gLorvevel1562FotaListenerMgr.notifyAppListnerStatus("Started: " + lastStageName);
            mCurrentStage.start();
            // An error raised by start() fails the flow before any reply is awaited.
            if (mCurrentStage.isErrorOccurred()) {
                failCurrentStage();
                return;
            }
            if (mCurrentStage.getTotalTaskCount() > 0) {
                return;
            }
            // A stage with zero tasks counts as completed right away.
            mCompletedStageCount++;
        }
    }

    private void failCurrentStage() {
        // Stops and drops the whole flow and reports the stage's error code. If a start command
        // has gone out, it also sends a cancel straight to the host without waiting for a reply:
        // recipient 0x03 for TWS, 0x01 for a single earbud.
        ILorvevelFotaStage stage = mCurrentStage;
        stage.stop();
        mStagesQueue.clear();
        mCurrentStage = null;
        mIsBusy = false;
        stopRspTimer();
        gLorvevel1562FotaListenerMgr.notifyAppListenerError(stage.getFotaStageIndex(), stage.getErrorCode());
        if (RacePacket.isFotaStarted()) {
            byte recipient = mIsTws ? (byte) 0x03 : (byte) 0x01;
            mAbstractHost.send(new RacePacket((byte) 0x5A, 0x1C03, new byte[]{0x07, recipient, 0x01}).getRaw());
            RacePacket.setIsFotaStarted(false);
        }
    }

    private boolean handlePacket(byte[] packet) {
        // A packet too short to hold byte 5 is returned as false without being looked at.
        if (packet.length < 6) {
            return false;
        }
        int raceId = Converter.bytesToU16(packet[5], packet[4]);
        int raceType = packet[1];
        mFlowLocker.lock();
        try {
            // A cancel sent by the earbud is handled before the stage check, so it ends the flow
            // even between stages or when no stage is waiting.
            if (raceType == 0x5A && raceId == 0x1C03 && packet.length >= 9) {
                handleDeviceCancel(packet);
                return true;
            }
            ILorvevelFotaStage stage = mCurrentStage;
            // Packets the current stage is not waiting for return false and leave the flow
            // untouched.
            if (stage == null || !stage.isWaitingResp() || !stage.isExpectedResp(raceId, raceType, packet)) {
                return false;
            }
            // A stopped stage swallows its late reply without acting on it.
            if (stage.isStopped()) {
                return true;
            }
            stage.handleResp(raceId, packet, raceType);
            if (!stage.isRespStatusSuccess()) {
                // The response timer stays armed; its retry resends the command.
                return true;
            }
            // From here the reply counts as answered, so the timeout is cancelled. An error set
            // while parsing, such as a zero partition address, fails the flow.
            stopRspTimer();
            if (stage.isErrorOccurred()) {
                failCurrentStage();
                return true;
            }
            notifyAppListenerProgress(mProgressRoleIndex, stage, stage.getCompletedTaskCount(), stage.getTotalTaskCount());
            // A completed stage is counted, and the next stage starts unless a callback inside
            // handleResp has already replaced mCurrentStage with a new flow. A stage that is not
            // done arms the timer when it has nothing more queued, or sends its next queued
            // command.
            if (stage.isCompleted()) {
                mCompletedStageCount++;
                if (stage == mCurrentStage) {
                    startNextStage(stage.getClass().getSimpleName());
                }
                // The answered command holds the scheduler until unlocked; a next stage of low
                // priority would otherwise wait for the scheduler's 20 s lock timeout.
                mAbstractHost.unlockScheduler("LorvevelFOTA");
            } else if (stage.isCmdQueueEmpty()) {
                startRspTimer();
            } else {
                stage.pollCmdQueue();
            }
        } catch (Exception e) {
            // Exceptions are logged and the packet still counts as handled; the flow is not
            // failed.
            gLogger.e(e);
        } finally {
            mFlowLocker.unlock();
        }
        return true;
    }

    /** The earbud cancels: acknowledge, stop the flow and report why (payload sender, recipient, reason). */
    private void handleDeviceCancel(byte[] packet) {
        // Example: bytes 6 to 8 of 01 02 03 give reason 3, reported as
        // DEVICE_CANCELLED_PARTNER_LOSS. The flow then sends back a 0x5B reply with status 00 and
        // a 0x5D reply echoing 01 02 03.
        byte reason = packet[8];
        mAbstractHost.send(new RacePacket((byte) 0x5B, 0x1C03, new byte[]{0x00}).getRaw());
        mAbstractHost.send(new RacePacket((byte) 0x5D, 0x1C03, new byte[]{packet[6], packet[7], reason}).getRaw());
        if (mCurrentStage != null) {
            mCurrentStage.stop();
        }
        mStagesQueue.clear();
        mCurrentStage = null;
        mIsBusy = false;
        stopRspTimer();
        RacePacket.setIsFotaStarted(false);
        FotaErrorEnum error;
        switch (reason) {
            case 0x01:
                error = FotaErrorEnum.DEVICE_CANCELLED_FOTA_FAIL;
                break;
            case 0x02:
                error = FotaErrorEnum.DEVICE_CANCELLED_FOTA_TIMEOUT;
                break;
            case 0x03:
                error = FotaErrorEnum.DEVICE_CANCELLED_PARTNER_LOSS;
                break;
            default:
                error = FotaErrorEnum.DEVICE_CANCELLED;
                break;
        }
        gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, error);
    }

    private void retryAction() {
        mFlowLocker.lock();
        try {
            ILorvevelFotaStage stage = mCurrentStage;
            // Nothing is retried when no stage runs or the host is closed, and the timer is not
            // rearmed here.
            if (stage == null || mAbstractHost == null || !mAbstractHost.isOpened()) {
                return;
            }
            // Unlocks the scheduler so the resend is not blocked by the unanswered command; past
            // the retry limit, the flow fails instead.
            mAbstractHost.unlockScheduler("LorvevelFOTA");
            if (stage.isRetryUpToLimit()) {
                failCurrentStage();
            } else {
                stage.prePoolCmdQueue();
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            mFlowLocker.unlock();
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Single-command stages of the flows
    //-----------------------------------------------------------------------------------------------

    /**
     * One command to the agent, or to the partner through the relay; onSuccess reads the reply
     * (the inner one for the partner).
     */
    private class Cmd extends FotaStage {
        /**
         * Command type, inner ID and payload; for partner commands the inner ID travels inside the
         * relay rather than as the outer ID.
         */
        private final byte mType;
        private final int mInnerId;
        private final byte[] mPayload;

        Cmd(String tag, int raceId, byte type, byte[] payload, byte respType, boolean toPartner) {
            super(Lorvevel1562FotaMgr.this);
            TAG = tag;
            mType = type;
            mInnerId = raceId;
            mPayload = payload;
            mFotaStageIndex = FotaStageEnum.Command;
            // Partner commands go out as 0x0D01 and await type 0x5D, with the real ID and response
            // type kept as the relay's inner fields and the partner as the target.
            if (toPartner) {
                mRaceId = 0x0D01;
                mRaceRespType = 0x5D;
                mRelayRaceId = raceId;
                mRelayRaceRespType = respType;
                mIsRelay = true;
                mTargetRoleId = AgentPartnerEnum.PARTNER.getId();
            } else {
                mRaceId = raceId;
                mRaceRespType = respType;
            }
        }

        @Override
        public void genRacePackets() {
            // Builds one packet from the type, the inner ID and the payload and hands it to
            // placeCmd.
            placeCmd(new RacePacket(mType, mInnerId, mPayload));
        }

        @Override
        public PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
            // onSuccess sees only replies with status 0, while updatePacketStatus turns the status
            // into the stage's outcome.
            if (status == 0) {
                onSuccess(packet);
            }
            return updatePacketStatus(status);
        }

        /**
         * Default hook: a successful reply stores nothing.
         */
        void onSuccess(byte[] packet) {
        }
    }

    private Cmd agentChannelStage() {
        return new Cmd("CheckAgentChannel", 0x0CD4, (byte) 0x5A, null, (byte) 0x5B, false) {
            @Override
            void onSuccess(byte[] packet) {
                // A byte 7 of 0x01 marks the agent as the right side; any other value, or a reply
                // of 7 bytes or fewer, counts as left.
                mIsAgentRightSide = packet.length > 7 && packet[7] == 0x01;
                // Audio channel setting 2 is the right side, 1 the left.
                mDualInfo.agentAudioChannelSetting = mIsAgentRightSide ? 2 : 1;
            }
        };
    }

    private Cmd versionStage(final byte role) {
        // The tag includes the requested role, but the role byte in the reply decides which
        // version field is written.
        return new Cmd("GetVersion" + role, 0x1C07, (byte) 0x5A, new byte[]{role}, (byte) 0x5D, false) {
            @Override
            void onSuccess(byte[] packet) {
                // Reply: [7] role, [8] length, [9..] ASCII version.
                if (packet.length < 9 || packet.length < 9 + (packet[8] & 0xFF)) {
                    return;
                }
                byte[] ver = new byte[packet[8] & 0xFF];
                System.arraycopy(packet, 9, ver, 0, ver.length);
                if (packet[7] == AgentPartnerEnum.AGENT.getId()) {
                    mDualInfo.agentVersion = Converter.hexToAsciiString(ver);
                } else {
                    mDualInfo.partnerVersion = Converter.hexToAsciiString(ver);
                }
            }
        };
    }

    /**
     * FOTA state of one earbud (0x1C04, reply [7..8] LE). The partner's ends the TWS query, the
     * agent's ends the single one.
     */
    private Cmd queryStateStage(final boolean partner, final boolean isTws) {
        return new Cmd("QueryState" + (partner ? "Relay" : ""), 0x1C04, (byte) 0x5A, null, (byte) 0x5B, partner) {
            @Override
            void onSuccess(byte[] packet) {
                if (packet.length < 9) {
                    return;
                }
                // Example: bytes 11 03 give state 0x0311, and the same two bytes are kept as hex
                // text.
                int state = (packet[7] & 0xFF) | (packet[8] & 0xFF) << 8;
                String hex = Converter.byte2HexStr(new byte[]{packet[7], packet[8]});
                if (partner) {
                    mPartnerFotaState = state;
                    mDualInfo.partnerFotaState = hex;
                } else {
                    mAgentFotaState = state;
                    mDualInfo.agentFotaState = hex;
                }
                // In a TWS query, the agent's reply only stores its state; the partner's reply
                // publishes the dual info. A single query publishes a fresh FotaSingleInfo built
                // from the agent fields stored by earlier stages of the flow.
                if (isTws && partner) {
                    gLorvevel1562FotaListenerMgr.onDualFotaInfoUpdated(mDualInfo);
                    handleTwsQueriedStates();
                } else if (!isTws) {
                    FotaSingleInfo info = new FotaSingleInfo();
                    info.agentAudioChannelSetting = mDualInfo.agentAudioChannelSetting;
                    info.agentVersion = mDualInfo.agentVersion;
                    info.agentFotaState = hex;
                    gLorvevel1562FotaListenerMgr.onSingleFotaInfoUpdated(info);
                    handleQueriedStates(state);
                }
            }
        };
    }

    private Cmd writeStateStage(boolean partner, int state) {
        return new Cmd("WriteState" + (partner ? "Relay" : ""), 0x1C06, (byte) 0x5A,
                new byte[]{(byte) state, (byte) (state >> 8)}, (byte) 0x5B, partner);
    }

    private Cmd startStage(byte recipient) {
        // The mode is fixed when the stage is built, that is, when the flow is queued.
        byte mode = (byte) (mIsBackgroundMode ? FotaModeId.Background.getValue() : FotaModeId.Active.getValue());
        return new Cmd("Start", 0x1C08, (byte) 0x5A, new byte[]{recipient, mode}, (byte) 0x5D, false) {
            @Override
            public void genRacePackets() {
                // Marking FOTA as started before sending makes failCurrentStage send a cancel to
                // the earbuds if a later stage fails.
                RacePacket.setIsFotaStarted(true);
                super.genRacePackets();
            }
        };
    }

    /**
     * Where the FOTA (0) or file-system (1) partition of an earbud is (0x1C00): reply [7] id,
     * [8] storage type, [9..12] address, [13..16] length.
     */
    private Cmd partitionStage(final boolean partner, boolean isFileSystem) {
        return new Cmd("PartitionInfo" + (partner ? "Relay" : ""), 0x1C00, (byte) 0x5A,
                new byte[]{(byte) (isFileSystem ? 1 : 0)}, (byte) 0x5D, partner) {
            @Override
            void onSuccess(byte[] packet) {
                if (packet.length < 17) {
                    return;
                }
                int role = partner ? 1 : 0;
                mFotaStorageType = packet[8];
                mPartitionAddress[role] = Converter.bytesToInt32(new byte[]{packet[9], packet[10], packet[11], packet[12]});
                mPartitionLength[role] = Converter.bytesToInt32(new byte[]{packet[13], packet[14], packet[15], packet[16]});
                // An address of 0 is accepted only with storage type 1. Otherwise the error set
                // here makes handlePacket fail the flow with WRONG_PARTITION_ADDR.
                if (mFotaStorageType != 1 && mPartitionAddress[role] == 0) {
                    mIsErrorOccurred = true;
                    mErrorCode = FotaErrorEnum.WRONG_PARTITION_ADDR;
                }
            }
        };
    }

    /** Commit: the earbuds boot the new image and drop the link, which is then reopened. */
    private Cmd commitStage(int raceId, byte type, byte[] payload) {
        return new Cmd("Commit", raceId, type, payload, (byte) 0x5B, false) {
            @Override
            public void genRacePackets() {
                // Set before sending, so the disconnect caused by the reboot leads to a reopen and
                // a new query, and cancelFota does nothing in the meantime.
                FotaStage.gIsDoingCommit = true;
                super.genRacePackets();
            }

            @Override
            void onSuccess(byte[] packet) {
                // Only a reply with status 0 reaches the subclass hook.
                notifyCommitComplete();
            }
        };
    }
}
