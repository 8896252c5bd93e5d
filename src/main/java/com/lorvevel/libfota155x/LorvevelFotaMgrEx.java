/*
 * Runs a firmware-over-the-air update for either a single device or an agent/partner pair,
 * building on the inherited race OTA manager. start resets the per-run flags, chooses long-packet
 * or short-packet settings and rebuilds the stage queue. If the link is already connected it
 * queries state at once; otherwise it connects over SPP or GATT with a host state listener. The
 * queried states land in handleTwsQueriedStates or handleQueriedStates, which pick an action for
 * notifyDualAction or notifySingleAction, and those post the start, the transfer-complete notice
 * or a role switch to the main looper after one second. Stage progress is mapped to an overall 0
 * to 100 percent, and listener events go to the shared LorvevelFotaExListenerMgr singleton.
 */
package com.lorvevel.libfota155x;

import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaErrorMsg;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_CheckIntegrity;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_14_ErasePartition;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_15_WriteFlash;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_24_TwsErasePartition;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_25_TwsWriteFlash;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.libutils.Converter;

import java.util.HashMap;

/**
 * The manager class for FOTA.
 *
 * <p>
 * Support FOTA for single device and TWS (Left/Right).
 */
public class LorvevelFotaMgrEx extends LorvevelRaceOtaMgr {
    /**
     * Serves as the log tag and also as the key for the base-class listener and the host state
     * listener map, so destroy can remove the same registration by this key.
     */
    private static final String TAG = "LorvevelFotaMgrEx"; //$NON-NLS-1$

    /**
     * This is Android connection parameters.
     */
    private LinkParam mLinkParam;

    /**
     * Process-wide singleton shared with every other holder of the manager, so clearing it in
     * destroy drops all app subscribers, not only those added through this instance.
     */
    private LorvevelFotaExListenerMgr gLorvevelFotaExListenerMgr = LorvevelFotaExListenerMgr.getInstance();

    /**
     * Dual action currently in flight; it stays UNKNOWN until a state query picks one, and
     * notifyDualAction uses it to ignore a repeated StartFota.
     */
    private FotaDualActionEnum mActingDualAction = FotaDualActionEnum.UNKNOWN;
    /**
     * Single-device counterpart of mActingDualAction; once set to StartFota, notifySingleAction
     * returns early on every later query.
     */
    private FotaSingleActionEnum mActingSingleAciton = FotaSingleActionEnum.UNKNOWN;
    /**
     * Filled by onAgentChannelReceived and read when the dual update starts, to decide which image
     * goes first as the agent's image.
     */
    private boolean mIsAgentRightSide;

    /**
     * Single mode reads only the right-side path and binary, and setFilePath(String) fills only
     * this one. Paths take priority over binaries when both are set.
     */
    private String mRightFilePath;
    private String mLeftFilePath;
    private byte[] mRightBinayFile;
    private byte[] mLeftBinayFile;

    /**
     * Constructor.
     *
     * @param bdAddr The Bluetooth Address of RHO devices.
     * @param lorvevelLinker The {@link com.lorvevel.liblinker.LorvevelLinker}.
     * @param param The {@link LinkParam}.
     */
    public LorvevelFotaMgrEx(String bdAddr, LorvevelLinker lorvevelLinker, LinkParam param) {
        super(bdAddr, lorvevelLinker);

        this.mLinkParam = param;

        // Registers under TAG so that destroy can remove the same listener with
        // removeListener(TAG).
        addListener(TAG, mLorvevelFotaListener);
    }

    /**
     * Get link parameters.
     *
     * @return The {@link LinkParam}
     */
    public LinkParam getLinkParam() {
        return mLinkParam;

    }

    /**
     * Start the FOTA process.
     *
     * @param linkParam    The {@link LinkParam}.
     * @param lowBatteryThreshold The low battery threshold.
     * @param isBackground If true is assigned, it will use Long-Packet mode; otherwise, it will use short packet.
     * @param isTwsMode            If true is assigned, it will work as TWS mode;
     *                             otherwise it will force to work as single mode.
     * @param isResumable Whether the FOTA is resumable.
     */
    public void start(LinkParam linkParam, int lowBatteryThreshold, final boolean isBackground, boolean isTwsMode, boolean isResumable) {
        // Default partial read length of 2 * 1024 = 2048 KB, passed to the package-private
        // overload.
        final int partialReadFlashLengthKB = 2 * 1024;
        start(linkParam, lowBatteryThreshold, isBackground, isTwsMode, isResumable, partialReadFlashLengthKB);
    }

    void start(LinkParam linkParam, int lowBatteryThreshold, final boolean isBackground, boolean isTwsMode, boolean isResumable, int partialReadFlashLengthKB) {
        gLogger.d(TAG, "start()");

        /*
          Force to use the new selected LinkParam.
         */
        this.mBdAddr = linkParam.getLinkAddress();

        //-----------------------------
        mIsTws = isTwsMode;
        //-----------------------------
        mFotaDualSettings.batteryThreshold = lowBatteryThreshold;
        // The same threshold goes into the dual settings, the single settings and the base-class
        // field, so every mode checks battery against one value.
        mFotaSingleSettings.batteryThreshold = lowBatteryThreshold;
        mBatteryThrd = lowBatteryThreshold;
        // Clears the previous run's action and role-switch or commit flags; a StartFota left over
        // would make notifyDualAction or notifySingleAction skip the new start.
        mActingDualAction = FotaDualActionEnum.UNKNOWN;
        mActingSingleAciton = FotaSingleActionEnum.UNKNOWN;
        mCounterForRHO = 0;
        mIsDoingRoleSwitch = false;
        mIsRoleSwitchComplete = false;
        mIsDoingCommit = false;
        mIsCancledDuringRoleSwitch = false;

        //-----------------------------
        if (isBackground) {
            // Background runs use long packets (3 commands, 200 ms delay), skip active preparation
            // and wait 200 between program commands; foreground runs below use short packets with
            // no delay or interval.
            enableLongPacketMode(true);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(200);
            //----------------------------------
            enableSingleActiveFotaPreparation(false);
            enableTwsActiveFotaPreparation(false);
            //----------------------------------

            mFotaSingleSettings.programInterval = 200;
            mFotaDualSettings.programInterval = 200;
        } else {
            enableLongPacketMode(false);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(0);
            //----------------------------------
            enableSingleActiveFotaPreparation(true);
            enableTwsActiveFotaPreparation(true);
            //----------------------------------

            mFotaSingleSettings.programInterval = 0;
            mFotaDualSettings.programInterval = 0;
        }

        //Step 1: Init FOTA stage queue
        renewStageQueue();

        //Step 2: Query RHO devices states
        mIsBusy = true;
        // When already connected, the state query runs now; otherwise the connection is opened and
        // mHostStateListener receives the host state changes.
        if (mLorvevelLinker.isConnected(mBdAddr)) {
            queryAfterConnected();

        } else {
            HashMap<String, HostStateListener> listenerMap = new HashMap<>();
            listenerMap.put(TAG, mHostStateListener);

            // Only SPP and GATT parameters lead to a connect call; for any other link type no
            // connection is attempted and mAbstractHost is left as it was.
            switch (linkParam.getLinkType()) {
                case SPP:
                    mAbstractHost = mLorvevelLinker.connect(
                            (SppLinkParam) linkParam,
                            listenerMap
                    );
                    break;

                case GATT:
                    mAbstractHost = mLorvevelLinker.connect(
                            (GattLinkParam) linkParam,
                            listenerMap
                    );
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Start the FOTA commit process.
     *
     * @param batteryThrd The battery threshold.
     *
     */
    public void startCommitProcess(int batteryThrd) {
        // Dispatches on mIsTws as set by the last start; listeners are told completed as soon as
        // the commit call returns, and progress reporting is pointed back at the agent role.
        gLogger.d(TAG, "startCommitProcess: batteryThrd= " + batteryThrd);

        if (mIsTws) {
            startTwsCommit(batteryThrd);
        } else {
            // Recording Commit keeps a later notifySingleAction from seeing StartFota and
            // returning early, so a commit-then-reboot query can reach its reset branch.
            mActingSingleAciton = FotaSingleActionEnum.Commit;
            startSingleCommit(batteryThrd);
        }

        gLorvevelFotaExListenerMgr.notifyCompleted();
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }

    /**
     * Start the FOTA commit process.
     */
    public void startCommitProcess() {
        // Same flow as the overload above, without a battery threshold argument.
        gLogger.d(TAG, "startCommitProcess()");

        if (mIsTws) {
            startTwsCommit();
        } else {
            mActingSingleAciton = FotaSingleActionEnum.Commit;
            startSingleCommit();
        }

        gLorvevelFotaExListenerMgr.notifyCompleted();
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
    }


    /**
     * Set the Binary files for the Right and Left devices.
     *
     * @param rightRaw The byte array of the Right binary file.
     * @param leftRaw The byte array of the Left binary file.
     *
     */
    public void setBinaryFile(byte[] rightRaw, byte[] leftRaw) {
        // The arrays are stored as given and read later from the main looper; both are set back to
        // null once a post-commit reboot is detected.
        this.mRightBinayFile = rightRaw;
        this.mLeftBinayFile = leftRaw;
    }

    /**
     * Set the file path for single device or for Agent of the TWS devices.
     *
     * @param agentFilePath The full path of the binary file.
     *
     */
    public void setFilePath(String agentFilePath) {
        // Sets only the right-side slot and leaves any earlier left path in place; the dual start
        // needs both paths non-null.
        this.mRightFilePath = agentFilePath;
    }

    /**
     * Set the file path for the Right and Left devices.
     *
     * @param rightFilePath The full path of the right binary file.
     * @param leftFilePath The full path of the left binary file.
     */
    public void setFilePath(String rightFilePath, String leftFilePath) {
        this.mRightFilePath = rightFilePath;
        this.mLeftFilePath = leftFilePath;
    }

    /**
     * Add listener for updating and checking the FOTA state of the remote RHO devices.
     *
     * @param subscriber The subscriber tag.
     * @param listener The listener for updating and checking the FOTA state of the remote RHO devices.
     *
     */
    public void addLorvevelFotaListener(String subscriber, LorvevelFotaExListener listener) {
        gLorvevelFotaExListenerMgr.addListener(subscriber, listener);
    }

    /**
     * Remove the corresponding  {@link LorvevelFotaExListener}.
     *
     * @param subscriber The subscriber tag.
     *
     */
    public void removeLorvevelFotaListener(String subscriber) {
        gLorvevelFotaExListenerMgr.removeListener(subscriber);
    }

    /**
     * Destroy this instance of class.
     */
    @Override
    public void destroy() {
        // The base class tears down first; then this instance's listener and all app subscribers
        // are removed.
        gLogger.e(TAG, "destroy()");

        super.destroy();

        removeListener(TAG);

        gLorvevelFotaExListenerMgr.clearListener();
    }

    /**
     * Customer could decide the use active mode or non-active mode or not.
     *
     * @param isEnabled Active Fota be enabled or not.
     */
    public void setActiveMode(boolean isEnabled) {
        gLogger.d(TAG, "setActiveMode: " + isEnabled);

        // Turning active mode off applies the same packet and preparation settings as a background
        // start; turning it on disables long packets with a command count and delay of 0, and
        // leaves programInterval unchanged.
        if (!isEnabled) {
            enableLongPacketMode(true);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(200);

            enableSingleActiveFotaPreparation(false);
            enableTwsActiveFotaPreparation(false);
        } else {
            enableLongPacketMode(false);
            setLongPacketCmdCount(0);
            setLongPacketCmdDelay(0);

            enableSingleActiveFotaPreparation(true);
            enableTwsActiveFotaPreparation(true);
        }
    }

    /**
     * Get the error message based on the FOTA error.
     *
     * @param errorEnum The FOTA error.
     *
     * @return Error message in {@link String}.
     */
    public String findErrorMsg(int errorEnum) {
        // Treats errorEnum as an ordinal of FotaErrorEnum; for example, with 10 constants an input
        // of 12 returns "Unknown Error", while 3 looks up the message of the fourth constant.
        String ret = "Unknown Error"; //$NON-NLS-1$

        FotaErrorEnum[] errorArray = FotaErrorEnum.values();
        if (errorEnum < errorArray.length) {
            ret = FotaErrorMsg.findErrorMsg(errorArray[errorEnum]);
        }

        return ret;
    }

    /**
     * Cancel the FOTA processes.
     */
    @Override
    public void cancel() {
        gLogger.d(TAG, "Cancel()");
        super.cancel();
    }

    /**
     * Decision table over the agent and partner states: an agent state of 785 is the only case
     * that can yield something other than StartFota, and every other combination, including the
     * final fallback, requests StartFota.
     */
    @Override
    protected void handleTwsQueriedStates() {
        gLogger.d(TAG, "handleTwsQueriedStates()");

        gLogger.d(TAG, "mAgentFotaState= " + mAgentFotaState);
        gLogger.d(TAG, "mPartnerFotaState= " + mPartnerFotaState);

        //(1)
        if (mAgentFotaState == 65535) {
            if (mPartnerFotaState == 65535) {
                notifyDualAction(FotaDualActionEnum.StartFota);
                return;

            } else if (mPartnerFotaState == 785) {
                notifyDualAction(FotaDualActionEnum.StartFota);
                return;
            }
        }

        //(2)
        if (mAgentFotaState == 257) {
            if (mPartnerFotaState == 257) {
                notifyDualAction(FotaDualActionEnum.StartFota);
                return;

            } else if (mPartnerFotaState == 785) {
                notifyDualAction(FotaDualActionEnum.StartFota);
                return;
            }
        }

        //(3)
        if (mAgentFotaState == 785) {
            // With both sides at 785, a run that already started the update begins the ping timer
            // and reports TwsCommit; otherwise the update is started.
            if (mPartnerFotaState == 785) {
                if (mActingDualAction == FotaDualActionEnum.StartFota) {
                    //(3-1)
                    startPingTimerTask();
                    notifyDualAction(FotaDualActionEnum.TwsCommit);

                } else {
                    //(3-2)
                    notifyDualAction(FotaDualActionEnum.StartFota);
                }

            } else {
                // Marked busy before the role switch is queued, because the switch is carried out
                // later on the main looper.
                mIsBusy = true;
                notifyDualAction(FotaDualActionEnum.RoleSwitch);
            }
            return;
        }

        //(4)
        if (mAgentFotaState != 785) {
            // Agent 785 has already returned above, so this case covers any other agent state
            // paired with a partner at 785.
            if (mPartnerFotaState == 785) {
                notifyDualAction(FotaDualActionEnum.StartFota);
                return;
            }
        }

        //(5)
        if (mAgentFotaState == 513) {
            if (mPartnerFotaState == 513) {
                notifyDualAction(FotaDualActionEnum.StartFota);
                return;

            } else if (mPartnerFotaState == 785) {
                notifyDualAction(FotaDualActionEnum.StartFota);
                return;
            }
        }

        //(6)
        if (mAgentFotaState == 784 && mPartnerFotaState == 785) {
            // Like every case from (1) to (7) apart from (3), this yields StartFota; the separate
            // branches only make the table explicit.
            notifyDualAction(FotaDualActionEnum.StartFota);
            return;
        }

        //(7)
        notifyDualAction(FotaDualActionEnum.StartFota);

    }

    @Override
    protected void handleQueriedStates() {
        gLogger.d(TAG, "handleQueriedStates()");

        gLogger.d(TAG, "mHistoryState= " + mHistoryState);

        switch (mHistoryState) {
            case 257:    //intentional fall-through
            case 258:
            case 512:
            case 528:
            case 65535: {
                notifySingleAction();
                break;
            }

            // State 529 is the only one that does not go through notifySingleAction: it starts the
            // ping timer and reports the transfer completed without starting a flash write.
            case 529: {
                startPingTimerTask();
                gLorvevelFotaExListenerMgr.notifyTransferCompleted();
                break;
            }

            default:
                notifySingleAction();
                break;
        }
    }

    /**
     * Converts per-stage task counts into an overall percent, using the window from
     * getStartPortion, and forwards it only while an update or TWS commit is in flight.
     */
    @Override
    protected void notifyAppListenerProgress(AgentPartnerEnum progressRoleIndex, ILorvevelFotaStage currentStage, int completedTaskCount, int totalTaskCount) {
        //(1) Get the percent calculator for the current stage.
        StartPortion startPortion = getStartPortion(currentStage);

        //(2) The current stage is not cmd-response stage.
        if (startPortion.Start < 0) {
            // getStartPortion returns -1 for stages outside its list, and for erase stages when
            // there is at most one erase command, so those stages report nothing.
            return;
        }

        //(3) If this is the cmd-response stage.
        int convertedProgress;

        if (currentStage instanceof FotaStage_24_TwsErasePartition) {
            final int erasedCount = FotaStage.gRealEraseCmdCount - totalTaskCount; //Used for resuming
            convertedProgress = (int) (startPortion.Start + (float) (completedTaskCount + erasedCount) / (float) FotaStage.gRealEraseCmdCount * startPortion.TotalProgress);

        } else if (currentStage instanceof FotaStage_25_TwsWriteFlash) {
            // Resume example: with 20 erase and 180 write commands the write window is Start 10,
            // width 89; if 90 writes remain and 45 of them are done, (45 + 90) / 180 * 89 + 10 =
            // 76.75, reported as 76.
            int writtenCount = FotaStage.gTotalWriteCmdCount - totalTaskCount; //Used for resuming
            convertedProgress = (int) (startPortion.Start + (float) (completedTaskCount + writtenCount) / (float) FotaStage.gTotalWriteCmdCount * startPortion.TotalProgress);

        } else if (currentStage instanceof FotaStage_14_ErasePartition) {
            final int erasedCount = FotaStage.gRealEraseCmdCount - totalTaskCount; //Used for resuming
            convertedProgress = (int) (startPortion.Start + (float) (completedTaskCount + erasedCount) / (float) FotaStage.gRealEraseCmdCount * startPortion.TotalProgress);

        } else if (currentStage instanceof FotaStage_15_WriteFlash) {
            final int writtenCount = FotaStage.gTotalWriteCmdCount - totalTaskCount; //Used for resuming
            convertedProgress = (int) (startPortion.Start + (float) (completedTaskCount + writtenCount) / (float) FotaStage.gTotalWriteCmdCount * startPortion.TotalProgress);
        } else {
            // Only the integrity check stage reaches here with a valid window, giving 99 plus its
            // own completed fraction of the final 1 percent.
            convertedProgress = (int) (startPortion.Start + (float) completedTaskCount / (float) totalTaskCount * startPortion.TotalProgress);
        }

        gLogger.d(TAG, "over-all progress: " + convertedProgress + ", " + currentStage.getClass().getSimpleName());

        // Progress from any other action, such as a role switch, is computed and logged but not
        // passed to app listeners.
        if (mActingDualAction == FotaDualActionEnum.StartFota || mActingDualAction == FotaDualActionEnum.TwsCommit
                || mActingSingleAciton == FotaSingleActionEnum.StartFota) {
            gLorvevelFotaExListenerMgr.notifyProgressChanged(progressRoleIndex, convertedProgress);
        }
    }

    /**
     * Chooses the dual or single state query from the mode set in start.
     */
    @Override
    protected void queryAfterConnected() {
        gLogger.d(TAG, "queryAfterConnected()");

        if (mIsTws) {
            queryDualFotaInfo();
        } else {
            querySingleFotaInfo();
        }
    }

    /**
     * Handles only the race type 93 / id 3287 pair, reading one status byte at payloadStartIdx, so
     * the packet must extend past that index.
     */
    @Override
    protected void checkRspForNotifyApp(byte[] packet, int raceType, int raceId, int payloadStartIdx) {
        // RHO status notification
        if ((raceType == 93) && (raceId == 3287)) {
            gLogger.d(TAG, "RHO resp: " + Converter.byte2HexStr(packet));
            byte status = packet[payloadStartIdx];
            gLorvevelFotaExListenerMgr.notifyRhoNotification(status);

        }

    }

    /**
     * Decides the single-device action after a state query: ignore it if an update is already
     * running, report a reboot if a commit was in progress, otherwise record StartFota and
     * schedule the write.
     */
    void notifySingleAction() {
        gLogger.d(TAG, "mActingSingleAciton= " + mActingSingleAciton);
        gLogger.d(TAG, "mIsDoingCommit= " + mIsDoingCommit);

        //(1)
        if (FotaSingleActionEnum.StartFota == mActingSingleAciton) {
            return;
        }

        //(2)
        if (mIsDoingCommit) {
            // A state query during a commit is treated as the device having rebooted: busy and
            // commit flags are cleared, the images are dropped and listeners are told of the
            // reboot.
            mIsBusy = false;
            mIsDoingCommit = false;
            mRightFilePath = null;
            mLeftFilePath = null;
            mRightBinayFile = null;
            mLeftBinayFile = null;
            mActingSingleAciton = FotaSingleActionEnum.UNKNOWN;
            gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
            gLogger.d(TAG, "mActingSingleAciton= " + mActingSingleAciton);
            return;
        }

        //(3)
        mActingSingleAciton = FotaSingleActionEnum.StartFota;
        // The action is recorded before this check, so when flash operations are not allowed
        // nothing starts, yet later queries still return early at step (1).
        gLogger.d(TAG, "mIsFlashOperationAllowed= " + mIsFlashOperationAllowed);

        if (!mIsFlashOperationAllowed) {
            return;
        }

        // Runs one second later on the main looper of the linker's context; the path is used
        // before the binary, and if neither is set nothing starts.
        Handler handler = new Handler(mLorvevelLinker.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRightFilePath != null) {
                    startSingleFota(mRightFilePath, mFotaSingleSettings);

                } else if (mRightBinayFile != null) {
                    startSingleFota(mRightBinayFile, mFotaSingleSettings);
                }
            }
        }, 1000);
    }

    /**
     * Dual counterpart of notifySingleAction: step (1) drops only a repeated StartFota, step (2)
     * treats a StartFota request during a commit as a reboot, and step (3) records the action and
     * runs it after one second.
     */
    void notifyDualAction(final FotaDualActionEnum actionEnum) {
        gLogger.d(TAG, "notifyDualAction");
        gLogger.d(TAG, "actionEnum= " + actionEnum);
        gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);
        gLogger.d(TAG, "mIsDoingCommit= " + mIsDoingCommit);

        //(1)
        if (FotaDualActionEnum.StartFota == mActingDualAction && FotaDualActionEnum.StartFota == actionEnum) {
            return;
        }

        //(2)
        if (mIsDoingCommit && FotaDualActionEnum.StartFota == actionEnum) {
            mIsBusy = false;
            mIsDoingCommit = false;
            mRightFilePath = null;
            mLeftFilePath = null;
            mRightBinayFile = null;
            mLeftBinayFile = null;
            mActingDualAction = FotaDualActionEnum.UNKNOWN;
            gLorvevelFotaExListenerMgr.notifyAppListenerRebooted();
            gLogger.d(TAG, "mActingDualAction= " + mActingDualAction);
            return;
        }

        //(3)
        mActingDualAction = actionEnum;
        // Same ordering as the single path: the action is stored even when flash operations are
        // refused.
        gLogger.d(TAG, "mIsFlashOperationAllowed= " + mIsFlashOperationAllowed);

        if (!mIsFlashOperationAllowed) {
            return;
        }

        Handler handler = new Handler(mLorvevelLinker.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FotaDualActionEnum.StartFota == actionEnum) {
                    gLogger.d(TAG, "mIsAgentRightSide = "  + mIsAgentRightSide);
                    // Both sides need images of the same kind, paths checked first. The agent's
                    // image is passed first, so when the agent is the left side the left image
                    // leads.
                    if (mRightFilePath != null && mLeftFilePath != null) {
                        if (mIsAgentRightSide) {
                            startDualFota(mRightFilePath, mLeftFilePath, mFotaDualSettings);
                        } else {
                            startDualFota(mLeftFilePath, mRightFilePath,mFotaDualSettings);
                        }

                    } else if (mRightBinayFile != null && mLeftBinayFile != null) {
                        if (mIsAgentRightSide) {
                            startDualFota(mRightBinayFile, mLeftBinayFile, mFotaDualSettings);
                        } else {
                            startDualFota(mLeftBinayFile, mRightBinayFile, mFotaDualSettings);
                        }
                    } else {
                        gLogger.d(TAG, "Error: both FilePath and BinayFile are null");
                    }

                } else if (FotaDualActionEnum.TwsCommit == actionEnum) {
                    //(1) Notify App for 100/100
                    gLorvevelFotaExListenerMgr.notifyProgressChanged(AgentPartnerEnum.PARTNER, 100);

                    //(2) Notify App that the transfer is completed.
                    gLorvevelFotaExListenerMgr.notifyTransferCompleted();

                } else if (FotaDualActionEnum.RoleSwitch == actionEnum) {
                    // Role switch is delegated to the base class; mIsBusy was already set by
                    // handleTwsQueriedStates before this point.
                    doRoleSwitch();
                }
            }
        }, 1000);
    }

    /**
     * Splits 100 percent into stage windows: erase takes its share of all commands, write takes
     * the rest up to 99, and the integrity check takes the last 1. Example: 20 erase and 180 write
     * commands give erase 0 to 10, write 10 to 99 and check 99 to 100.
     */
    StartPortion getStartPortion(ILorvevelFotaStage currentClass) {
        int totalEraseProgress = 0;
        if (FotaStage.gRealEraseCmdCount > 1) {
            // With zero or one erase command the erase share stays 0, and the write stage then
            // spans 0 to 99.
            totalEraseProgress = (int) (((float) FotaStage.gRealEraseCmdCount / (FotaStage.gRealEraseCmdCount + FotaStage.gTotalWriteCmdCount)) * 100);
        }

        if (currentClass instanceof FotaStage_24_TwsErasePartition && FotaStage.gRealEraseCmdCount > 1)   {
            return new StartPortion(0, totalEraseProgress);

        } else if (currentClass instanceof FotaStage_25_TwsWriteFlash) {
            return new StartPortion(totalEraseProgress, 99 - totalEraseProgress);

        } else if (currentClass instanceof FotaStage_00_CheckIntegrity) {
            return new StartPortion(99, 1);

        } else if (currentClass instanceof FotaStage_14_ErasePartition && FotaStage.gRealEraseCmdCount > 1) {
            return new StartPortion(0, totalEraseProgress);

        } else if (currentClass instanceof FotaStage_15_WriteFlash) {
            return new StartPortion(totalEraseProgress, 99 - totalEraseProgress);
        }

        return new StartPortion(-1, 0);
    }

    /**
     * Adapter for the base-class listener that forwards errors, interruption, low battery, agent
     * side and hand-over status to the shared app listener manager, and leaves the remaining
     * callbacks empty.
     */
    LorvevelFotaListener mLorvevelFotaListener = new LorvevelFotaListener() {

        @Override
        public void notifyError(int stageEnum, int errorEnum, String errorMsg) {
            // The message text is dropped; app listeners receive only the stage and error codes
            // and can call findErrorMsg for the text.
            gLorvevelFotaExListenerMgr.notifyError(stageEnum, errorEnum);
        }

        @Override
        public void notifyStatus(String msg) {

        }

        @Override
        public void notifyCompleted(String msg) {
        }

        @Override
        public void notifyInterrupted(String msg) {
            // An interruption reaches app listeners as the INTERRUPTED error rather than a
            // separate callback.
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.INTERRUPTED);
        }

        @Override
        public void notifyStateEnum(byte role, String state, int stateCode) {

        }

        @Override
        public void notifyBatterLevelLow() {
            // A low battery reaches app listeners as the BATTERY_LOW error.
            gLorvevelFotaExListenerMgr.notifyError(FotaErrorEnum.BATTERY_LOW);
        }

        @Override
        public void notifyPartnerTransferComplete() {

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
        public void onVersionReceived(byte role, String version) {

        }

        @Override
        public void onAgentChannelReceived(boolean isRightSide) {
            // Stored before listeners are notified so that a start posted later pairs the images
            // with the right sides.
            mIsAgentRightSide = isRightSide;
            gLogger.d(TAG, "onAgentChannelReceived: mIsAgentRightSide = " + mIsAgentRightSide);
            gLorvevelFotaExListenerMgr.notifyAgentIsRight(mIsAgentRightSide);
        }

        @Override
        public void onRhoNotification(int status) {
            // Second route for hand-over status besides checkRspForNotifyApp; both forward to the
            // same app callback.
            gLorvevelFotaExListenerMgr.notifyRhoNotification(status);

        }
    };

    /**
     * Progress window for one stage: Start is the percent where the stage begins and TotalProgress
     * its width; a negative Start marks a stage that reports nothing.
     */
    class StartPortion {
        int Start;
        int TotalProgress;
        public StartPortion(int start, int totalProgress) {
            Start = start;
            TotalProgress = totalProgress;
        }
    }

}
