package com.lorvevel.libfota1562;

import android.content.Context;
import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaErrorMsg;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.ILorvevelFotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_01_StartTranscation;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_04_CheckIntegrityStorage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_11_EraseFlashPartition;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_12_WriteFlash;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_15_ComparePartitionFS;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_01_StartTranscationRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_04_CheckIntegrityStorageRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_21_EraseFlashPartitionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_22_WriteFlashRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_25_ComparePartitionFSRelay;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;

import java.util.HashMap;

/**
 * The type Lorvevel FOTA Manager Extension.
 * This class is an extension class for "Lorvevel1562FotaMgr" and focuses on notifying
 * progress change to developer.
 */
public class LorvevelFotaMgrEx1562 extends Lorvevel1562FotaMgr {

    private static final String TAG = "AirohaFotaMgrEx1562";

    private LorvevelFotaExListenerMgr gLorvevelFotaExListenerMgr = LorvevelFotaExListenerMgr.getInstance();

    private LinkParam mLinkParam;
    private String mLeftFilePath, mRightFilePath;
    private String mFileSystemPath;
    private FotaDualActionEnum mActingDualAction = FotaDualActionEnum.UNKNOWN;
    private FotaSingleActionEnum mActingSingleAction = FotaSingleActionEnum.UNKNOWN;

    Lorvevel1562FotaListener mLorvevel1562FotaListener = new Lorvevel1562FotaListener() {

        @Override
        public void notifyError(int stageEnum, int errorEnum, String errorMsg) {
            gLorvevelFotaExListenerMgr.notifyError(stageEnum, errorEnum);
        }

        @Override
        public void notifyStatus(String msg) {
            // don't care, do nothing
        }

        @Override
        public void notifyCompleted(String msg) {
            // Dual completion is checked before single, then cancel. A completion under any other
            // acting action changes nothing here.
            gLogger.d(TAG, "mActingSingleAction= " + String.valueOf(mActingSingleAction));
            gLogger.d(TAG, "mActingDualAction= " + String.valueOf(mActingDualAction));

            if(FotaDualActionEnum.FotaComplete == mActingDualAction) {
                mIsBusy = false;
                mRightFilePath = null;
                mLeftFilePath = null;
                mFileSystemPath = null;
                FotaStage.gIsDoingCommit = false;
                mActingDualAction = FotaDualActionEnum.UNKNOWN;

                gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
                gLogger.d(TAG, "mActingDualAction= " + String.valueOf(mActingDualAction));
            } else if(FotaSingleActionEnum.FotaComplete == mActingSingleAction) {
                mIsBusy = false;
                mRightFilePath = null;
                mLeftFilePath = null;
                mFileSystemPath = null;
                FotaStage.gIsDoingCommit = false;
                mActingSingleAction = FotaSingleActionEnum.UNKNOWN;

                gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
                gLogger.d(TAG, "mActingSingleAction= " + String.valueOf(mActingSingleAction));
            } else if(FotaSingleActionEnum.Cancel == mActingSingleAction
                || FotaDualActionEnum.Cancel == mActingDualAction) {
                mIsBusy = false;
                mRightFilePath = null;
                mLeftFilePath = null;
                mFileSystemPath = null;
                // Both actions are cleared because cancel() sets only the one that matches the
                // mode.
                mActingSingleAction = FotaSingleActionEnum.UNKNOWN;
                mActingDualAction = FotaDualActionEnum.UNKNOWN;

                gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.USER_CANCELLED);
            }
        }

        @Override
        public void notifyInterrupted(String msg) {
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.INTERRUPTED);
        }

        @Override
        public void onBatteryStatusReceived(byte battery_side, int nBatteryLevel) {
            // don't care, do nothing
        }

        @Override
        public void onAvailableDualActionUpdated(FotaDualActionEnum currentActionEnum) {
            // don't care, do nothing
        }

        @Override
        public void onAvailableSingleActionUpdated(FotaSingleActionEnum fotaSingleActionEnum) {
            notifySingleAction(fotaSingleActionEnum);
        }

        @Override
        public void onDualFotaInfoUpdated(FotaDualInfo info) {
            boolean isAgentRightSide = false;
            // audio channel setting 2 means the agent is the right side
            if(info.agentAudioChannelSetting == 2)
                isAgentRightSide = true;

            gLorvevelFotaExListenerMgr.notifyAgentIsRight(isAgentRightSide);
        }

        @Override
        public void onSingleFotaInfoUpdated(FotaSingleInfo info) {
            boolean isAgentRightSide = false;
            // audio channel setting 2 means the agent is the right side
            if(info.agentAudioChannelSetting == 2)
                isAgentRightSide = true;

            gLorvevelFotaExListenerMgr.notifyAgentIsRight(isAgentRightSide);
        }

        @Override
        public void onProgressUpdated(String type, int complete_stage_count,
                                      int current_stage_total, int complete_data_count,
                                      int total_data_count) {
            // don't care, do nothing
        }

        @Override
        public void onFileSystemTypeReceived(boolean isNeedToUpgrade) {
            // don't care, do nothing
        }

        @Override
        public void onFileSystemVersionReceived(AgentPartnerEnum aps_side,
                                                String fileSystemVersion) {
            // don't care, do nothing
        }
    };

    /**
     * Instantiates a new LorvevelFotaMgrEx
     *
     * @param ctx the app context
     */
    public LorvevelFotaMgrEx1562(Context ctx) {
        super(ctx);
        gLogger.d(TAG, "LorvevelFotaMgrEx constructor");
        // This constructor creates its own linker; the other constructor uses the caller's linker
        // and link parameters.
        mLorvevelLinker = new LorvevelLinker(mCtx);
        addListener(TAG, mLorvevel1562FotaListener);
    }

    /**
     * Instantiates a new LorvevelFotaMgrEx with bd address, LorvevelLinker object and Link parameters.
     * @param bdAddr the bd address
     * @param lorvevelLinker LorvevelLinker
     * @param linkParam LinkParam
     */
    public LorvevelFotaMgrEx1562(String bdAddr, LorvevelLinker lorvevelLinker, LinkParam linkParam) {
        super(bdAddr, lorvevelLinker);
        this.mLinkParam = linkParam;
        addListener(TAG, mLorvevel1562FotaListener);
    }

    /**
     * Start the fota procedure
     * @param linkParam the link param
     * @param lowBatteryThreshold The low battery percentage for canceling
     * @param isBackgroundMode If it sets true, you need to trigger fota commit by yourself.
     * @param isTwsMode TWS is true, Single is false
     * @param isResumable not used by this class
     */
    public void start(LinkParam linkParam,
                      int lowBatteryThreshold,
                      boolean isBackgroundMode,
                      boolean isTwsMode,
                      boolean isResumable) {
        start(linkParam,
                lowBatteryThreshold,
                isBackgroundMode,
                isTwsMode,
                isResumable,
                2048);
    }

    void start(LinkParam linkParam,
               int lowBatteryThreshold,
               boolean isBackgroundMode,
               boolean isTwsMode,
               boolean isResumable,
               int read_length_KB) {
        // gIsStarting marks the next queried state as the first after start, so it starts or
        // resumes a transfer instead of reporting completion. A connected device is queried at
        // once; otherwise a connection is made first.
        gLogger.d(TAG, "start()");

        // initialize parameters
        this.mLinkParam = linkParam;
        this.mBdAddr = linkParam.getLinkAddress();
        this.mIsTws = isTwsMode;
        setBackgroundMode(isBackgroundMode);

        this.mFotaDualSettings.batteryThreshold = lowBatteryThreshold;
        this.mFotaSingleSettings.batteryThreshold = lowBatteryThreshold;

        // clear fota settings
        this.mActingDualAction = FotaDualActionEnum.UNKNOWN;
        this.mActingSingleAction = FotaSingleActionEnum.UNKNOWN;

        // restart stages queue
        renewStageQueue();

        // start
        gIsStarting = true;
        mIsBusy = true;

        if(mLorvevelLinker.isConnected(mBdAddr)) {
            queryAfterConnected();
        } else {
            HashMap<String, HostStateListener> listenerMap = new HashMap<>();
            listenerMap.put(TAG, mHostStateListener);

            // Only SPP and GATT links connect. The cast requires the parameter's class to match
            // its link type, or a ClassCastException is thrown.
            switch (linkParam.getLinkType()) {
                case SPP:
                    this.mAbstractHost = mLorvevelLinker.connect((SppLinkParam) linkParam, listenerMap);
                    break;

                case GATT:
                    this.mAbstractHost = mLorvevelLinker.connect((GattLinkParam) linkParam, listenerMap);
                    break;

                default:
                    break;
            }

            if (this.mAbstractHost != null) {
                this.mAbstractHost.addHostStateListener(TAG, mHostStateListener);
                this.mAbstractHost.addHostDataListener(TAG, mHostDataListener);
            }
        }
    }

    public void startCommitProcess(int batteryThrd) {
        // Agent state 785 in TWS mode or 529 in single mode selects commit; any other state sends
        // a reset instead. Commit clears both binary paths, so later transfer requests find no
        // binary.
        gLogger.d(TAG, "startCommitProcess: batteryThrd= " + batteryThrd);
        gLogger.d(TAG, "mAgentFotaState: " + mAgentFotaState);

        if(mIsTws) {
            if(mAgentFotaState == 785) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingDualAction = FotaDualActionEnum.TwsCommit;
                startTwsCommit(batteryThrd);
            } else {
                mActingDualAction = FotaDualActionEnum.Reset;
                startTwsReset(batteryThrd);
            }
        } else {
            if(mAgentFotaState == 529) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingSingleAction = FotaSingleActionEnum.Commit;
                startSingleCommit(batteryThrd);
            } else {
                mActingSingleAction = FotaSingleActionEnum.Reset;
                startSingleReset(batteryThrd);
            }
        }

        // default notify role
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Same decision as the overload above, without passing a battery threshold.
     */
    public void startCommitProcess() {
        gLogger.d(TAG, "startCommitProcess()");
        gLogger.d(TAG, "mAgentFotaState: " + mAgentFotaState);
        gLogger.d(TAG, "mIsTws: " + mIsTws);

        if(mIsTws) {
            if(mAgentFotaState == 785) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingDualAction = FotaDualActionEnum.TwsCommit;
                startTwsCommit();
            } else {
                mActingDualAction = FotaDualActionEnum.Reset;
                startTwsReset();
            }
        } else {
            if(mAgentFotaState == 529) {
                mRightFilePath = null;
                mLeftFilePath = null;
                mActingSingleAction = FotaSingleActionEnum.Commit;
                startSingleCommit();
            } else {
                mActingSingleAction = FotaSingleActionEnum.Reset;
                startSingleReset();
            }
        }

        // default notify role
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Set up FOTA batch file path parameter. Before "start" fota process.
     * @param SingleFilePath is file path for single living.
     * @param fileSystemPath file Path
     */
    public void setFilePath(String SingleFilePath, String fileSystemPath) {
        gLogger.d(TAG, "setFilePath");
        gLogger.d(TAG, "binFilePath = " + SingleFilePath);
        gLogger.d(TAG, "fileSystemPath = " + fileSystemPath);

        // Single mode keeps its binary in the right path. The left path is cleared so the single
        // flow never sees a TWS file.
        this.mRightFilePath = SingleFilePath;
        this.mLeftFilePath = null;
        this.mFileSystemPath = fileSystemPath;
    }

    /**
     * Set up FOTA batch files path parameter. Before "start" fota process.
     * @param TwsRightFilePath is file path for TWS right side.
     * @param TwsLeftFilePath is file path for TWS left side.
     * @param fileSystemPath file Path
     */
    public void setFilePath(String TwsRightFilePath, String TwsLeftFilePath, String fileSystemPath) {
        gLogger.d(TAG, "setFilePath");
        gLogger.d(TAG, "rightFilePath = " + TwsRightFilePath);
        gLogger.d(TAG, "leftFilePath = " + TwsLeftFilePath);
        gLogger.d(TAG, "fileSystemPath = " + fileSystemPath);

        this.mRightFilePath = TwsRightFilePath;
        this.mLeftFilePath = TwsLeftFilePath;
        this.mFileSystemPath = fileSystemPath;
    }

    /**
     * Set the BD address of target device.
     *
     * @param bdAddr the bd address
     */
    public void setBdAddress(String bdAddr) {
        this.mBdAddr = bdAddr;
    }

    /**
     * Set the link parameters for establishing connection.
     *
     * @param linkParam the link param
     */
    public void setLinkParam(LinkParam linkParam) {
        this.mLinkParam = linkParam;
    }

    /**
     * Get the link parameters for establishing connection.
     *
     * @return linkParam
     */
    @Override
    public LinkParam getLinkParam() {
        return this.mLinkParam;
    }

    /**
     * Add listener to receive the progress of fota.
     * This listener is an extension listener of LorvevelFotaListener
     *
     * @param subscriber the string subscriber tag
     * @param listener   the listener which received callbacks from this workflow
     */
    public void addLorvevelFotaListener(String subscriber, LorvevelFotaExListener1562 listener) {
        gLorvevelFotaExListenerMgr.addListener(subscriber, listener);
    }

    /**
     * Remove listener from the FOTA procedure.
     * This is to remove a previously-added listener.
     *
     * @param subscriber the string subscriber tag
     */
    public void removeLorvevelFotaListener(String subscriber) {
        gLorvevelFotaExListenerMgr.removeListener(subscriber);
    }

    /**
     * Destroy the manager and remove the listener registered by this class.
     */
    @Override
    public void destroy() {
        gLogger.e(TAG, "destroy()");
        super.destroy();

        // Only this class's core listener is removed. App listeners stay until
        // removeLorvevelFotaListener or close.
        removeListener(TAG);
    }

    /**
     * Find the detail error message according to error enum.
     *
     * @param errorEnum the error enum specified in FotaErrorEnum
     * @return the details
     */
    @Override
    public String findErrorMsg(int errorEnum) {
        String ret = "Unknown Error";
        FotaErrorEnum[] errorArray = FotaErrorEnum.values();

        // The code is used as an ordinal of FotaErrorEnum. Values past the last constant give
        // "Unknown Error".
        if(errorEnum < errorArray.length)
            ret = FotaErrorMsg.findErrorMsg(errorArray[errorEnum]);

        return ret;
    }

    /**
     * Stop fota process
     */
    public void cancel() {
        gLogger.d(TAG, "Cancel()");

        // Recording Cancel lets notifyCompleted report USER_CANCELLED instead of a reboot.
        if(mIsTws) {
            mActingDualAction = FotaDualActionEnum.Cancel;
            cancelDualFota();
        } else {
            mActingSingleAction = FotaSingleActionEnum.Cancel;
            cancelSingleFota();
        }
    }

    /**
     * Notify Commit complete.
     */
    @Override
    protected void notifyCommitComplete() {
        gLorvevelFotaExListenerMgr.notifyCompleted();

        if(!mIsReOpen) {
            mActingSingleAction = FotaSingleActionEnum.UNKNOWN;
            mActingDualAction = FotaDualActionEnum.UNKNOWN;
        }
    }

    /**
     * Notify the FOTA role(Agent, Partner or Both) and percentage of process.
     *
     * @param progressRoleIndex  the role index of progress
     * @param currentStage the current stage class
     * @param completedTaskCount   the complete data count (which has been transferred).
     * @param totalTaskCount   current phase total data count (to be erase, write or validate).
     */
    @Override
    protected void notifyAppListenerProgress(AgentPartnerEnum progressRoleIndex,
                                             ILorvevelFotaStage currentStage,
                                             int completedTaskCount,
                                             int totalTaskCount) {
        int roleId = progressRoleIndex.getId();
        StartPortion startPortion = getStartPortion(roleId, currentStage);

        // Stages mapped to a negative start report nothing, so stages outside erase, write,
        // integrity and compare never move the progress.
        if(startPortion.Start < 0)
            return;

        int convertedProgress;
        if(currentStage instanceof FotaStage_11_EraseFlashPartition
                || currentStage instanceof FotaStage_21_EraseFlashPartitionRelay) {

            // Erase commands skipped before this run count as done. Example: 20 real erases with
            // 15 left to send and 5 completed give (5 + 5) / 20 = 0.5 of an erase span of 10, so
            // progress is 5.
            int skipEraseCount = FotaStage.gRealEraseCmdCount[roleId] - totalTaskCount;
            convertedProgress = (int)(startPortion.Start + ((float)(completedTaskCount + skipEraseCount) / (float)FotaStage.gRealEraseCmdCount[roleId]) * startPortion.TotalProgress);
        } else if(currentStage instanceof FotaStage_12_WriteFlash
                || currentStage instanceof FotaStage_22_WriteFlashRelay) {
            // Use the total write count, offset by the commands already done before resuming.
            int skipOffset = (FotaStage.gTotalWriteCmdCount[roleId] - totalTaskCount);
            // Example: 180 writes in total, 120 left, 30 completed, start 10, span 89. That gives
            // (30 + 60) / 180 = 0.5, and 10 + 44.5 is truncated by the int cast to 54.
            convertedProgress = (int)(startPortion.Start + (((float)(completedTaskCount + skipOffset) / (float)FotaStage.gTotalWriteCmdCount[roleId])) * startPortion.TotalProgress);
        } else {
            convertedProgress = (int)(startPortion.Start + ((float)completedTaskCount / (float)totalTaskCount) * startPortion.TotalProgress);
        }

        // Progress reaches listeners only while a transfer or file system restore is the acting
        // action. During commit, reset or cancel it is computed and dropped.
        if ( mActingDualAction == FotaDualActionEnum.StartFota
                || mActingDualAction == FotaDualActionEnum.RestoreNewFileSystem
                || mActingSingleAction == FotaSingleActionEnum.StartFota
                || mActingSingleAction == FotaSingleActionEnum.RestoreNewFileSystem) {
            // with a file system update, the binary and the file system each take half of the progress
            if(mIsNeedToUpdateFileSystem && (mFileSystemPath != null || isBackgroundMode())) {
                // Example: 54 becomes 27 for the binary half. A file-system-only run adds 50 and
                // reports 77.
                convertedProgress /= 2;

                // A null right path with a file system path set is the file-system-only case. This
                // also holds after startCommitProcess has cleared the binary paths.
                if(mRightFilePath == null && mFileSystemPath != null) {
                    // only file system update, we need to notify from 50%
                    convertedProgress += 50;
                }
            }
            gLogger.d(TAG, "role:" + progressRoleIndex + ", convertedProgress: " + convertedProgress);
            gLorvevelFotaExListenerMgr.notifyProgressChanged(progressRoleIndex, convertedProgress);
        }
    }

    /**
     * Decide next operation according to query state (Single Device).
     *
     * @param queryState the queried state ID
     */
    @Override
    protected void handleQueriedStates(int queryState) {
        // Single mode only; in TWS mode the states are evaluated by handleTwsQueriedStates.
        gLogger.d(TAG, "handleQueriedStates()");
        gLogger.d(TAG, "queryState= " + queryState);

        if(mIsTws) {
            // handle in another method for evaluate TWS Fota State.
            return;
        } else {
            // single fota flow or notify data has been transferred
            switch (queryState) {
                case 257:
                    if(!mIsNeedToUpdateFileSystem) {
                        if(mIsReOpen) {
                            // Queues a start transaction stage and marks FotaComplete, so the next
                            // completion ends the procedure with the rebooted notice.
                            mStagesQueue.offer(new FotaStage_01_StartTranscation(this));

                            // Reboot complete
                            notifySingleAction(FotaSingleActionEnum.FotaComplete);
                        } else {
                            notifySingleAction(FotaSingleActionEnum.StartFota);
                        }
                    } else {
                        gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                        notifySingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                    }
                    break;

                case 258:
                    gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.DEVICE_CANCELLED_FOTA_FAIL);
                    break;

                case 529:
                    // The same single-use gIsStarting rule applies as in TWS mode. The first query
                    // after start() starts the transfer; later ones only report it complete.
                    if(gIsStarting) {
                        gIsStarting = false;

                        notifySingleAction(FotaSingleActionEnum.StartFota);
                    } else {
                        // merely notify transfer completed
                        gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.Commit);
                        gLorvevelFotaExListenerMgr.notifyTransferCompleted();
                    }

                    break;

                case 546:
                    if(gIsStarting) {
                        gIsStarting = false;

                        // for update file system
                        notifySingleAction(FotaSingleActionEnum.RestoreNewFileSystem);
                    } else {
                        gLorvevel1562FotaListenerMgr.notifySingleAction(FotaSingleActionEnum.Reset);
                        gLorvevelFotaExListenerMgr.notifyTransferCompleted();
                    }
                    break;

                case 65535:
                    // An idle manager with no acting action ignores this state. After a Reset the
                    // procedure ends.
                    if(!mIsBusy && FotaSingleActionEnum.UNKNOWN == mActingSingleAction) {
                        // nothing to do
                        return;
                    }

                    if(FotaSingleActionEnum.Reset == mActingSingleAction) {
                        notifySingleAction(FotaSingleActionEnum.FotaComplete);
                    } else {
                        notifySingleAction(FotaSingleActionEnum.StartFota);
                    }
                    break;

                default:
                    // Unlisted states restart the transfer from StartFota.
                    notifySingleAction(FotaSingleActionEnum.StartFota);
                    break;
            }
        }
    }

    /**
     * Evaluate TWS Fota state of both agent and partner and decide the next operation.
     */
    @Override
    protected void handleTwsQueriedStates() {
        // Agent and partner must report the same state. A mismatched pair falls to the last branch
        // and starts a transfer.
        gLogger.d(TAG, "handleTwsQueriedStates()");
        gLogger.d(TAG, "mAgentFotaState= " + mAgentFotaState);
        gLogger.d(TAG, "mPartnerFotaState= " + mPartnerFotaState);
        gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);

        if(mAgentFotaState == 257
                && mPartnerFotaState == 257) {
            if(!mIsNeedToUpdateFileSystem) {
                if(mIsReOpen) {
                    mStagesQueue.offer(new FotaStage_01_StartTranscationRelay(this));
                    mStagesQueue.offer(new FotaStage_01_StartTranscation(this));

                    // Reboot complete
                    notifyDualAction(FotaDualActionEnum.FotaComplete);
                } else {
                    notifyDualAction(FotaDualActionEnum.StartFota);
                }
            } else {
                // While idle, StartFota is only remembered here and nothing is started.
                if(!mIsBusy && FotaDualActionEnum.UNKNOWN == mActingDualAction) {
                    // remember this action for continuing to do this after connection
                    mActingDualAction = FotaDualActionEnum.StartFota;
                } else {
                    // for update file system
                    gLorvevel1562FotaListenerMgr.notifyDualAction(FotaDualActionEnum.RestoreNewFileSystem);
                    notifyDualAction(FotaDualActionEnum.RestoreNewFileSystem);
                }
            }
        } else if(mAgentFotaState == 65535
                    && mPartnerFotaState == 65535) {
            // An idle manager with no acting action ignores this state. After a Reset it ends the
            // procedure; otherwise a new transfer starts.
            if(!mIsBusy && FotaDualActionEnum.UNKNOWN == mActingDualAction) {
                // nothing to do
                return;
            }

            if(FotaDualActionEnum.Reset == mActingDualAction) {
                notifyDualAction(FotaDualActionEnum.FotaComplete);
                return;
            }

            notifyDualAction(FotaDualActionEnum.StartFota);
        } else if(mAgentFotaState == 785
                && mPartnerFotaState == 785) {
            // gIsStarting is consumed by the first matching query after start(), so only that
            // query starts the transfer. Later ones report the transfer as done.
            if(gIsStarting) {
                gIsStarting = false;

                notifyDualAction(FotaDualActionEnum.StartFota);
            } else {
                // with a file system still to update, the transferred binary is half of the progress
                if(mIsNeedToUpdateFileSystem) {
                    gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 50);
                } else {
                    gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 100);
                }

                gLorvevelFotaExListenerMgr.notifyTransferCompleted();
            }
        } else if(mAgentFotaState == 802
                && mPartnerFotaState == 802) {
            if(gIsStarting) {
                gIsStarting = false;

                // for update file system
                notifyDualAction(FotaDualActionEnum.RestoreNewFileSystem);
            } else {
                gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 100);
                gLorvevelFotaExListenerMgr.notifyTransferCompleted();
            }
        } else {
            notifyDualAction(FotaDualActionEnum.StartFota);
        }
    }

    /**
     * For Single Living. Handle Notify Action through Core Fota State Machine
     */
    void notifySingleAction(FotaSingleActionEnum actionEnum) {
        // Two cases return before anything is recorded or started: FotaComplete, and Commit in
        // background mode. Every other action is recorded before the flash check, so it stays set
        // even when INTERRUPTED is reported.
        gLogger.d(TAG, "actionEnum= " + actionEnum);
        gLogger.d(TAG, "mActingSingleAction= " + mActingSingleAction);

        if(FotaSingleActionEnum.FotaComplete == actionEnum) {
            // remember this action for continuing to do in next step
            mActingSingleAction = actionEnum;

            gLogger.d(TAG, "wait for reset FOTA state");
            return;
        } else if(FotaSingleActionEnum.Commit == actionEnum && isBackgroundMode()) {
            // in this case, don't send commit command, need to wait for trigger commit action from app

            gLogger.d(TAG, "wait for user trigger commit");
            // The acting action is left as it was; the app has to call startCommitProcess to send
            // the commit.
            return;
        }

        // remember this action for continuing to do in next step
        mActingSingleAction = actionEnum;

        gLogger.d(TAG, "mIsFlashOperationAllowed= " + mIsFlashOperationAllowed);
        if(!mIsFlashOperationAllowed) {
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.INTERRUPTED);
            return;
        }

        mFotaSingleSettings.actionEnum = mActingSingleAction;

        // The one-second delay runs on the main looper, and the file paths are read when it fires.
        // A setFilePath call made within that second therefore still takes effect.
        Handler handler = new Handler(mLorvevelLinker.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String filePath = null;

                // Work starts only for a StartFota request or while a file system restore is
                // acting. Any other action is only recorded.
                if(FotaSingleActionEnum.StartFota != actionEnum
                        && FotaSingleActionEnum.RestoreNewFileSystem != mActingSingleAction) {
                    return;
                }

                // Anything other than a file-system-only restore runs as StartFota. It takes the
                // right path, which in single mode holds the only binary.
                if(mRightFilePath == null && FotaSingleActionEnum.RestoreNewFileSystem == mActingSingleAction) {
                    // file system only update
                    mLeftFilePath = null;
                    filePath = mFileSystemPath;
                } else {
                    mActingSingleAction = FotaSingleActionEnum.StartFota; // update here
                    mFotaSingleSettings.actionEnum = mActingSingleAction;
                    filePath = mRightFilePath;
                }

                // A null path starts nothing and reports no error to listeners.
                if (null == filePath) {
                    gLogger.d(TAG, "FOTA file path is null!");
                    return;
                }

                startSingleFota(filePath, mFotaSingleSettings, AgentPartnerEnum.AGENT.getId());
            }
        }, 1000);
    }

    /**
     * Handle Notify Action through Core Fota State Machine
     */
    void notifyDualAction(FotaDualActionEnum actionEnum) {
        // Gating matches notifySingleAction: FotaComplete and background-mode TwsCommit return
        // early, and other actions are recorded before the flash check.
        gLogger.d(TAG, "notifyDualAction");
        gLogger.d(TAG, "actionEnum= " + actionEnum);
        gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);
        gLogger.d(TAG, "gIsDoingCommit= " + FotaStage.gIsDoingCommit);

        if(FotaDualActionEnum.FotaComplete == actionEnum) {
            // remember this action for continuing to do in next step
            mActingDualAction = actionEnum;

            gLogger.d(TAG, "wait for reset FOTA state");
            return;
        } else if(FotaDualActionEnum.TwsCommit == actionEnum && isBackgroundMode()) {
            // in this case, don't send commit command, need to wait for trigger commit action from app

            gLogger.d(TAG, "wait for user trigger commit");
            return;
        }

        // remember this action for continuing to do in next step
        mActingDualAction = actionEnum;

        gLogger.d(TAG, "mIsFlashOperationAllowed= " + mIsFlashOperationAllowed);
        if(!mIsFlashOperationAllowed) {
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.INTERRUPTED);
            return;
        }

        mFotaDualSettings.actionEnum = mActingDualAction;

        Handler handler = new Handler(mLorvevelLinker.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Work starts only for a StartFota request or while a file system restore is
                // acting. Any other action is only recorded.
                if(FotaDualActionEnum.StartFota == actionEnum
                    || FotaDualActionEnum.RestoreNewFileSystem == mActingDualAction) {
                    gLogger.d(TAG, "mIsAgentRightSide = " + mIsAgentRightSide);
                    gLogger.d(TAG, "mActingDualAction = " + String.valueOf(mActingDualAction));

                    String filePath_R;
                    String filePath_L;
                    // A file-system-only update sends the same file system image to both sides.
                    if(mRightFilePath == null && FotaDualActionEnum.RestoreNewFileSystem == mActingDualAction) {
                        // file system only update
                        mLeftFilePath = null;
                        filePath_R = mFileSystemPath;
                        filePath_L = mFileSystemPath;
                    } else {
                        mActingDualAction = FotaDualActionEnum.StartFota; // update here
                        mFotaDualSettings.actionEnum = mActingDualAction;

                        filePath_R = mRightFilePath;
                        filePath_L = mLeftFilePath;
                    }

                    gLogger.d(TAG, "filePath_R = " + filePath_R);
                    gLogger.d(TAG, "filePath_L = " + filePath_L);

                    if (null == filePath_R || null == filePath_L) {
                        gLogger.d(TAG, "Error: FilePath is null");

                        // With no binary left after a commit, a file system restore request counts
                        // as the end of the reboot. The flags are cleared and listeners get the
                        // rebooted notice instead of a new transfer.
                        if(FotaDualActionEnum.RestoreNewFileSystem == mActingDualAction
                                && FotaStage.gIsDoingCommit) {
                            mActingDualAction = FotaDualActionEnum.UNKNOWN;
                            FotaStage.gIsDoingCommit = false;

                            gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
                            gLogger.d(TAG, "mActingDualAction= " + String.valueOf(mActingDualAction));
                        }
                        return;
                    }

                    // This is cleared before the transfer starts, so a later null-path restore is
                    // not taken as a post-commit one.
                    FotaStage.gIsDoingCommit = false;
                    // startDualFota takes the agent's file first, so the right and left paths swap
                    // when the agent is the left side.
                    if(mIsAgentRightSide) {
                        // AGENT use right side Fota
                        // PARTNER use left side Fota
                        startDualFota(filePath_R, filePath_L, mFotaDualSettings);
                    } else {
                        // PARTNER use right side Fota
                        // AGENT use left side Fota
                        startDualFota(filePath_L, filePath_R, mFotaDualSettings);
                    }
                }
            }
        }, 1000);
    }

    /**
     * Close the procedure.
     * Remove all listeners and release the linker resource of the device.
     */
    public void close() {
        // clearAllListener empties the manager that also holds every addLorvevelFotaListener
        // subscriber, so all app listeners are dropped, not only one.
        gLorvevelFotaExListenerMgr.clearAllListener();
        mLorvevelLinker.releaseResource(mBdAddr);
    }

    /**
     * Maps a stage to the percent where its progress starts and the span it covers. Erasing gets
     * the share of real erase commands among all erase and write commands. Writing gets the rest
     * up to 99. The integrity and compare stages fill 99 to 100. Example: 20 real erases and 180
     * writes give 20 / 200, so erase covers 0 to 10 and write covers 10 to 99 (span 89).
     */
    StartPortion getStartPortion(int roleId, ILorvevelFotaStage currentClass) {
        /*
            Erase : Write = totalEraseProgress : (99 - totalEraseProgress),
            where the erase portion is the real erase count over the real erase count
            plus the total write count. The last 1% is for the integrity / compare stages.
        */
        int totalEraseProgress = 0;

        // With one erase command or none, the erase share stays 0. The erase stages then fall
        // through to the no-progress result, and writing spans 0 to 99.
        if(FotaStage.gRealEraseCmdCount[roleId] > 1) {
            float perRealErase = (float) FotaStage.gRealEraseCmdCount[roleId] / (FotaStage.gRealEraseCmdCount[roleId] + (float) FotaStage.gTotalWriteCmdCount[roleId]);

            totalEraseProgress = (int) (perRealErase * 100);
        }

        if(currentClass instanceof FotaStage_11_EraseFlashPartition
            && FotaStage.gRealEraseCmdCount[roleId] > 1) {
            return new StartPortion(0, totalEraseProgress);
        } else if(currentClass instanceof FotaStage_12_WriteFlash) {
            return new StartPortion(totalEraseProgress, 99 - totalEraseProgress);
        } else if(currentClass instanceof FotaStage_21_EraseFlashPartitionRelay
                && FotaStage.gRealEraseCmdCount[roleId] > 1) {
            return new StartPortion(0, totalEraseProgress);
        } else if(currentClass instanceof FotaStage_22_WriteFlashRelay) {
            return new StartPortion(totalEraseProgress, 99 - totalEraseProgress);
        } else if(currentClass instanceof FotaStage_04_CheckIntegrityStorage) {
            return new StartPortion(99, 1);
        } else if(currentClass instanceof FotaStage_04_CheckIntegrityStorageRelay) {
            return new StartPortion(99, 1);
        } else if(currentClass instanceof FotaStage_15_ComparePartitionFS) {
            return new StartPortion(99, 1);
        } else if(currentClass instanceof FotaStage_25_ComparePartitionFSRelay) {
            return new StartPortion(99, 1);
        }

        // stages without progress report
        return new StartPortion(-1, 0);
    }

    /**
     * Start is the percent where a stage begins and TotalProgress is its span. A negative Start
     * marks a stage that reports no progress.
     */
    class StartPortion {
        int Start;
        int TotalProgress;

        public StartPortion(int Start, int TotalProgress) {
            this.Start = Start;
            this.TotalProgress = TotalProgress;
        }
    }

}
