/*
 * Runs device commands one at a time: each public request method wraps a command in a stage
 * object, appends it to mStagesQueue and calls startPollStageQueue, which starts the head stage
 * only when no stage is current. Incoming packets arrive through mHostDataListener, which first
 * handles unsolicited device reports (audio path, status updates, role handover results, partner
 * link changes) and then passes the rest to the current stage. On a matching response the listener
 * stops the response timer and then reports success, lets the stage retry, stops the whole queue,
 * or starts the next stage. RspTimeoutTask runs on a java.util.Timer thread and handles stages
 * that get no answer. mUnfairFlowLocker serializes work on mCurrentStage and the queue across
 * caller, packet and timer threads, and mUnfairTimerLocker guards the timer fields.
 */
package com.lorvevel.libmmi;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.model.NvrDescriptor;
import com.lorvevel.libmmi.parser.NvrBinParser;
import com.lorvevel.libmmi.stage.ILorvevelMmiStage;
import com.lorvevel.libmmi.stage.MmiStage;
import com.lorvevel.libmmi.stage.MmiStageAdaptiveCalibrationAncFF;
import com.lorvevel.libmmi.stage.MmiStageAdaptiveCalibrationAncFFRelay;
import com.lorvevel.libmmi.stage.MmiStageAdaptiveCheck;
import com.lorvevel.libmmi.stage.MmiStageAncActiveResult;
import com.lorvevel.libmmi.stage.MmiStageAncActiveResultRelay;
import com.lorvevel.libmmi.stage.MmiStageAncOff;
import com.lorvevel.libmmi.stage.MmiStageAncOn;
import com.lorvevel.libmmi.stage.MmiStageCheckAgentChannel;
import com.lorvevel.libmmi.stage.MmiStageCommon;
import com.lorvevel.libmmi.stage.MmiStageFindMe;
import com.lorvevel.libmmi.stage.MmiStageGetA2dpInfo;
import com.lorvevel.libmmi.stage.MmiStageGetAncStatus;
import com.lorvevel.libmmi.stage.MmiStageGetAntennaInfo;
import com.lorvevel.libmmi.stage.MmiStageGetAntennaInfoRelay;
import com.lorvevel.libmmi.stage.MmiStageGetAudioPath;
import com.lorvevel.libmmi.stage.MmiStageGetAvaDst;
import com.lorvevel.libmmi.stage.MmiStageGetClassicDefaultDeviceName;
import com.lorvevel.libmmi.stage.MmiStageGetClassicDefaultDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStageGetClassicDeviceAddr;
import com.lorvevel.libmmi.stage.MmiStageGetClassicDeviceAddrRelay;
import com.lorvevel.libmmi.stage.MmiStageGetClassicUserDeviceName;
import com.lorvevel.libmmi.stage.MmiStageGetClassicUserDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStageGetFwInfo;
import com.lorvevel.libmmi.stage.MmiStageGetFwInfoRelay;
import com.lorvevel.libmmi.stage.MmiStageGetFwVersion;
import com.lorvevel.libmmi.stage.MmiStageGetGameMode;
import com.lorvevel.libmmi.stage.MmiStageGetKeyMap;
import com.lorvevel.libmmi.stage.MmiStageGetKeyMapRelay;
import com.lorvevel.libmmi.stage.MmiStageGetNV_3MEnabled;
import com.lorvevel.libmmi.stage.MmiStageGetNV_A2dpSinkLatency;
import com.lorvevel.libmmi.stage.MmiStageGetNV_AACEnabled;
import com.lorvevel.libmmi.stage.MmiStageGetNV_AACSettings;
import com.lorvevel.libmmi.stage.MmiStageGetNV_SBCSettings;
import com.lorvevel.libmmi.stage.MmiStageGetPassThruGain;
import com.lorvevel.libmmi.stage.MmiStageGetSdkFullVersion;
import com.lorvevel.libmmi.stage.MmiStageGetSdkVersion;
import com.lorvevel.libmmi.stage.MmiStageGetVaIndex;
import com.lorvevel.libmmi.stage.MmiStageGetVaIndexRelay;
import com.lorvevel.libmmi.stage.MmiStageGetVpIndex;
import com.lorvevel.libmmi.stage.MmiStageLeakageDetection;
import com.lorvevel.libmmi.stage.MmiStageQueryFindMeState;
import com.lorvevel.libmmi.stage.MmiStageQueryVPLanguage;
import com.lorvevel.libmmi.stage.MmiStageReadAncNv;
import com.lorvevel.libmmi.stage.MmiStageReloadNv;
import com.lorvevel.libmmi.stage.MmiStageReloadNvRelay;
import com.lorvevel.libmmi.stage.MmiStageRoleSwitch;
import com.lorvevel.libmmi.stage.MmiStageSendKeyEvent;
import com.lorvevel.libmmi.stage.MmiStageSendKeyEventRelay;
import com.lorvevel.libmmi.stage.MmiStageSetAncPassThruGain;
import com.lorvevel.libmmi.stage.MmiStageSetAudioPath;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStageSetGameMode;
import com.lorvevel.libmmi.stage.MmiStageSetKeyMap;
import com.lorvevel.libmmi.stage.MmiStageSetKeyMapRelay;
import com.lorvevel.libmmi.stage.MmiStageSetPeerKeyMap;
import com.lorvevel.libmmi.stage.MmiStageSetPeerKeyMapRelay;
import com.lorvevel.libmmi.stage.MmiStageSetVaIndex;
import com.lorvevel.libmmi.stage.MmiStageSetVaIndexRelay;
import com.lorvevel.libmmi.stage.MmiStageSetVpIndex;
import com.lorvevel.libmmi.stage.MmiStageTwsGetBattery;
import com.lorvevel.libmmi.stage.MmiStage_IR_GetOnOff;
import com.lorvevel.libmmi.stage.MmiStage_IR_SetOnOff;
import com.lorvevel.libmmi.stage.MmiStage_ReclaimNvkey;
import com.lorvevel.libmmi.stage.MmiStage_ReclaimNvkeyRelay;
import com.lorvevel.libmmi.stage.MmiStage_WriteNV;
import com.lorvevel.libmmi.stage.MmiStage_WriteNVRelay;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * At most one stage is in flight: mCurrentStage holds it, and every later request waits in
 * mStagesQueue until a response, a stop or a timeout moves the flow on.
 */
public class LorvevelMmiMgr implements LorvevelMgrInterface {

    private final static String TAG = "LorvevelMmiMgr";
    /**
     * Name passed to mAbstractHost.unlockScheduler when the queue drains, stops or times out, and
     * in destroy.
     */
    private final static String SCHEDULER_LOCK_NAME = "LorvevelMMI";

    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    LorvevelMmiListenerMgr gLorvevelMmiListenerMgr = LorvevelMmiListenerMgr.getInstance();

    /**
     * A concurrent queue lets request methods offer stages from any thread without taking
     * mUnfairFlowLocker. Its FIFO order is the order in which commands reach the device.
     */
    protected Queue<ILorvevelMmiStage> mStagesQueue = new ConcurrentLinkedQueue<ILorvevelMmiStage>();
    /**
     * Null means idle, so startPollStageQueue may start the head of the queue. Non-null means a
     * stage has been started and incoming packets are matched against it.
     */
    private ILorvevelMmiStage mCurrentStage;
    private Timer mTimerForRspTimeout;
    private TimerTask mTimeoutTaskForRspTimeout;

    /**
     * 2 * 1000 gives 2000 ms. mRspTimeout is set back to this value after a stop-when-fail
     * response and at the start of every timeout run.
     */
    public static int TIMEOUT_RACE_CMD_NOT_RSP = 2 * 1000;


    /**
     * Read by startRspTimer when it schedules the timeout task, so a value set with setRespTimeout
     * applies to the next timer that is started.
     */
    private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;
    /**
     * When true, any failed response or timeout that is not retried clears the queue, whatever the
     * stage's own isStopWhenFail says.
     */
    private boolean mIsMgrStopWhenFail = false;

    /**
     * Partner destination. A null value means no partner; it is set from link status reports and
     * by setAwsPeerDst callers.
     */
    private Dst mAwsPeerDst;

    /**
     * Set by startCustomizedMmiStages. Stops and timeouts of customized stages go here instead of
     * to the shared listener manager when it is non-null.
     */
    LorvevelCustomizedApiListener mLorvevelCustomizedApiListener = null;

    /**
     * Longest wait, in ms, for mUnfairFlowLocker after an immediate tryLock fails. Every path that
     * gives up here skips its work.
     */
    private final int TIMEOUT_FLOW_LOCKER = 5000;
    /**
     * Longest wait, in ms, for mUnfairTimerLocker in startRspTimer and stopRspTimer.
     */
    private final int TIMEOUT_TIMER_LOCKER = 3000;
    /**
     * Default, non-fair ReentrantLock guarding mCurrentStage and the progress of the queue. Being
     * reentrant lets startCustomizedMmiStages call startPollStageQueue while it already holds the
     * lock.
     */
    ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    /**
     * Guards mTimerForRspTimeout and mTimeoutTaskForRspTimeout. Where both locks are held, the
     * flow lock is taken first and this lock second.
     */
    ReentrantLock mUnfairTimerLocker = new ReentrantLock();

    private HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {

            gLogger.d(TAG, "onHostPacketReceived");

            try {
                // First try a barging tryLock and then wait up to TIMEOUT_FLOW_LOCKER ms. If both
                // fail, the packet is dropped and true is returned, without any notification or
                // stage handling.
                if (!mUnfairFlowLocker.tryLock()) {
                    if (!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                }

                // The race ID comes from bytes 4 and 5 and the type from byte 1. A packet shorter
                // than 6 bytes throws here; the exception is caught below and true is returned.
                int raceId = Converter.bytesToU16(packet[5], packet[4]);
                int raceType = packet[1];
                // Check whether it is device notify or not
                if (isDeviceAudioPathNotify(raceId, packet, raceType)) {
                    return true;
                }
                if (checkNotifyFromDevice(raceId, packet, raceType)) {
                    return true;
                }

                // A role handover result is reported by isDeviceRhoDone. The listener then returns
                // false without touching the current stage or its timer.
                if (isDeviceRhoDone(raceId, packet, raceType)) {
                    gLogger.e(TAG, "RHO Done");
                    return false;
                }

                // The return value is ignored, so a partner link report still goes on to be
                // matched against the current stage.
                checkTwsLinkStatusChangeReport(raceId, packet, raceType);

                if (mCurrentStage == null) {
                    gLogger.d(TAG, "mCurrentStage == null");
                    return false;
                }

                // The packet is only offered to the current stage once that stage has been started
                // and is waiting. Otherwise false is returned and the queue does not move.
                if (!mCurrentStage.isWaitingResp()) {
                    gLogger.d(TAG, "mIsWaitingResp == false");
                    return false;
                }

                gLogger.d(TAG, "packet: " + Converter.byte2HexStr(packet));

                // Check whether it is we are waiting or not
                if (!mCurrentStage.isExpectedResp(raceId, raceType, packet)) {
                    gLogger.d(TAG, "not the expected race ID or Type");
                    return false;
                }

                // The timer is stopped before the stage handles the response, so RspTimeoutTask
                // cannot fire while the result is being processed.
                stopRspTimer();

                // Condition 1:  We receive response, then dispatch it to the owner
                mCurrentStage.handleResp(raceId, packet, raceType);

                // A successful response is reported by the stage's simple name; control then falls
                // through to start the next stage.
                if (mCurrentStage.isRespStatusSuccess()) {
                    gLorvevelMmiListenerMgr.notifyAppListenersSuccess(mCurrentStage.getSimpleName());
                } else {
                    // Condition 2: Check whether the stage wants to retry
                    if (mCurrentStage.doRetry()) {
                        // A retry leaves mCurrentStage in place and the queue untouched; the
                        // retrying stage keeps the flow busy.
                        return true;
                    }

                    // Condition 3: We got the error status
                    if (mIsMgrStopWhenFail || mCurrentStage.isStopWhenFail()) {
                        gLogger.d(TAG, "stop when fail");
                        // Clears any custom timeout a stage may have set, so the next flow starts
                        // with the 2000 ms default.
                        setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);

                        String stageName = mCurrentStage.getSimpleName();
                        // The queue is cleared and the stage name and customized flag are read
                        // before mCurrentStage is nulled, because the notifications below need
                        // them.
                        renewStageQueue();
                        boolean bIsCustomizedStage = mCurrentStage.isCustomizedStage();
                        mCurrentStage = null;
                        // Nulling the stage and releasing the scheduler lock returns the manager
                        // to idle, so the next request starts at once.
                        mAbstractHost.unlockScheduler(SCHEDULER_LOCK_NAME);
                        // A customized stage reports only to mLorvevelCustomizedApiListener when one
                        // is set; otherwise the shared listener manager is told.
                        if (bIsCustomizedStage && mLorvevelCustomizedApiListener != null) {
                            gLogger.d(TAG, "mLorvevelCustomizedApiListener.onStopped()");

                            mLorvevelCustomizedApiListener.onStopped(stageName);
                            return true;
                        }

                        gLogger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                        gLorvevelMmiListenerMgr.onStopped(stageName);
                        return true;
                    }
                }

                // Condition 4: Let's send next command
                // Get next item to be execute from queue
                mCurrentStage = mStagesQueue.poll();

                // Reached on success, and also on a failure when neither stop flag is set. In that
                // second case the failed stage is dropped with no notification from this class,
                // and the next one starts.
                if (mCurrentStage != null) {
                    gLogger.d(TAG, "mCurrentStage = " + mCurrentStage.getSimpleName());
                    // Send Race cmd by start() of stage
                    mCurrentStage.start();
                } else {
                    gLogger.d(TAG, "mCurrentStage == null");
                    // The queue has drained, so the scheduler lock is released and the manager
                    // stays idle until a new request is queued.
                    mAbstractHost.unlockScheduler(SCHEDULER_LOCK_NAME);
                }
                return true;
            } catch (Exception  e) {
                // Any exception is only logged, and the method still returns true at the end.
                gLogger.e(e);
            } finally {
                // The unlock is guarded because the method can return before the lock is held,
                // when both tryLock calls fail.
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
            return true;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {

        }
    };

    /**
     * Matches a status update only when the packet is exactly 10 bytes, of type 0x5C or 0x5D, with
     * race ID 0x0901 and byte 8 equal to zero. Byte 9 is forwarded as the status code.
     */
    private boolean checkNotifyFromDevice(int raceId, byte[] packet, int raceType) {
        if ((packet.length == 10) &&
            (packet[1] == 0x5C || packet[1] == 0x5D) &&
            (raceId == 0x0901) &&
            packet[8] == 0) {
            gLogger.d(TAG, "Get notify for status update from device.");
            gLogger.d(TAG, "notify packet = " + Converter.byte2HexStr(packet));
            // Little-endian module id from bytes 6 and 7: packet[6] = 0x34 and packet[7] = 0x12
            // give 0x1234, which is 4660.
            int module_id = ((packet[7] & 0xFF)<<8) + (packet[6] & 0xFF);
            gLogger.d(TAG, "notifyUpdateDeviceStatus: module id = " + module_id + ", status code = " + packet[9]);
            gLorvevelMmiListenerMgr.notifyUpdateDeviceStatus(module_id, packet[9]);
            return true;
        }
        return false;
    }

    /**
     * Accepts only race ID 0x0E13, type 0x5D, length exactly 21 and byte 7 equal to zero. So the
     * status passed to notifyAncAdaptiveStatus is always 0.
     */
    private boolean checkLeakageDetectionResult(int raceId, byte[] packet, int raceType) {
        if (raceId != 0x0E13) return false;
        if (raceType != 0x5D) return false;
        if (packet.length != 21) return false;
        if (packet[7] != 0) return false;

        byte[] data = new byte[3];
        // The 3-byte payload is a leading 0x01 followed by the last two packet bytes, 19 and 20.
        data[0] = (byte)0x01;
        data[1] = packet[19];
        data[2] = packet[20];
        gLogger.d(TAG, "Get leakage detection notify.");
        gLorvevelMmiListenerMgr.notifyAncAdaptiveStatus(packet[7], (byte)(0), data, null);
        return true;
    }

    /**
     * Stored by both constructors; nothing else in this class reads it.
     */
    String mBdAddr;
    AbstractHost mAbstractHost;
    private LinkParam mLinkParam;

    /**
     * Returns the LinkParam given to the constructor.
     */
    public LinkParam getLinkParam() { return mLinkParam; }


    private HostStateListener mHostStateListener = new HostStateListener() {

        @Override
        public void onHostConnected() {

        }

        // A disconnect stops the response timer but keeps mCurrentStage and the queue. Those are
        // cleared only when onHostInitialized runs.
        @Override
        public void onHostDisconnected() {

            gLogger.d(TAG, "onHostDisconnected reopen flag: " + mAbstractHost.getReopenFlag());

            // The timer is stopped first so that a timeout cannot fire for a stage whose link is
            // gone.
            stopRspTimer();

            if (mAbstractHost.getReopenFlag()) {
                mAbstractHost.reopen();
            }
        }

        @Override
        public void onHostWaitingConnectable() {

        }

        // After initialization the transport is switched to H4. Leftover stages are then discarded
        // so that startPollStageQueue can start fresh.
        @Override
        public void onHostInitialized() {
            mAbstractHost.changeTransport(AbstractTransport.Type.H4);

            try {
                // If the flow lock cannot be taken within TIMEOUT_FLOW_LOCKER ms, the old queue
                // and current stage are kept.
                if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    mStagesQueue.clear();
                    mCurrentStage = null;
                }
            } catch (Exception e) {
                gLogger.e(e);
            } finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }

        }

        @Override
        public void onHostError(int errorCode) {

        }
    };



    /**
     * The listener is registered under TAG in the shared LorvevelMmiListenerMgr instance.
     */
    public LorvevelMmiMgr(String bdAddr, AbstractHost abstr_host, LorvevelMmiListener listener, LinkParam linkParam) {
        // The host state and data listeners are registered under TAG and removed under the same
        // key in destroy.
        mBdAddr = bdAddr;
        gLorvevelMmiListenerMgr.addListener(TAG, listener);
        mAbstractHost = abstr_host;
        mAbstractHost.addHostStateListener(TAG, mHostStateListener);
        mAbstractHost.addHostDataListener(TAG, mHostDataListener);
        mLinkParam = linkParam;
    }

    /**
     * Same wiring as the constructor above, except that no application listener is added. Callers
     * can add one later with addListener.
     */
    public LorvevelMmiMgr(String bdAddr, AbstractHost abstr_host, LinkParam linkParam) {
        mBdAddr = bdAddr;
        mAbstractHost = abstr_host;
        mAbstractHost.addHostStateListener(TAG, mHostStateListener);
        mAbstractHost.addHostDataListener(TAG, mHostDataListener);
        mLinkParam = linkParam;
    }

    /**
     * Stops the timer, releases the scheduler lock and removes both host listeners. It then calls
     * clearListener on gLorvevelMmiListenerMgr, which comes from getInstance rather than from this
     * object.
     */
    @Override
    public void destroy() {

        gLogger.e(TAG, "destroy()");

        try {
            stopRspTimer();

            if (mAbstractHost != null) {
                mAbstractHost.unlockScheduler(SCHEDULER_LOCK_NAME);
                mAbstractHost.removeHostStateListener(TAG);
                mAbstractHost.removeHostDataListener(TAG);
            }
            gLorvevelMmiListenerMgr.clearListener();
        } catch (Exception e) {
            gLogger.e(e);
        }
    }

    /**
     * The TAG parameter shadows the class constant, so the listener is keyed by the caller's
     * string, and removeListener needs that same string.
     */
    public void addListener(String TAG, LorvevelMmiListener listener) {
        gLorvevelMmiListenerMgr.addListener(TAG, listener);
    }

    public void removeListener(String TAG) {
        gLorvevelMmiListenerMgr.removeListener(TAG);
    }

    /**
     * Applies to every later failure and timeout until it is changed. See mIsMgrStopWhenFail.
     */
    public void setMgrStopWhenFail(boolean isStopWhenFail) {
        mIsMgrStopWhenFail = isStopWhenFail;
    }

    /**
     * Sends raw command bytes through MmiStageCommon, which is also given the packet type expected
     * in the response.
     */
    public void sendCustomCommand(byte[] commandBuffer, byte respPacketType) {
        mStagesQueue.offer(new MmiStageCommon(this, commandBuffer, respPacketType));
        startPollStageQueue();
    }

    /*
     *   findMe
     *   - Request Race Cmd to find me, buzz, blink for device
     */
    public void findMe(byte blink, byte ring, byte target) {
        mStagesQueue.offer(new MmiStageFindMe(this, blink, ring, target));
        startPollStageQueue();
    }

    /*
     *   getBattery()
     *   - Request race command to read battery value of device from AWS
     */
    public void getBattery(byte deviceSelect) {
        mStagesQueue.offer(new MmiStageTwsGetBattery(this, deviceSelect));
        startPollStageQueue();
    }

    /*
     *   getFwInfo()
     *   - Request race command to read FW information of device
     */
    public void getFwInfo(AgentPartnerEnum to) {
        // AGENT queues only the local stage and PARTNER only the relay stage; any other value
        // queues the local stage followed by the relay stage.
        if (to != AgentPartnerEnum.PARTNER) {
            mStagesQueue.offer(new MmiStageGetFwInfo(this));
        }
        if (to != AgentPartnerEnum.AGENT) {
            mStagesQueue.offer(new MmiStageGetFwInfoRelay(this));
        }
        startPollStageQueue();
    }

    public void getFwVersion(AgentPartnerEnum to) {
        // Unlike getFwInfo, the target is passed into a single stage as its id rather than
        // choosing between local and relay stages.
        mStagesQueue.offer(new MmiStageGetFwVersion(this, to.getId()));
        startPollStageQueue();
    }

    /*
     *   queryFindMeState()
     *   - Request race command to read findme state of device
     */
    public void queryFindMeState() {
        mStagesQueue.offer(new MmiStageQueryFindMeState(this));
        startPollStageQueue();
    }

    /*
     *   turnAncOn()
     *   - Request race command to turn on anc
     */
    public void turnAncOn(byte ancFilterType, byte mode) {
        mStagesQueue.offer(new MmiStageAncOn(this, ancFilterType, mode));
        startPollStageQueue();
    }

    /**
     * The mode argument is left out here; MmiStageAncOn is built with the filter type alone.
     */
    public void turnAncOn(byte ancFilterType) {
        mStagesQueue.offer(new MmiStageAncOn(this, ancFilterType));
        startPollStageQueue();
    }


    public void turnAncOff() {
        mStagesQueue.offer(new MmiStageAncOff(this));
        startPollStageQueue();
    }

    public void getAncData() {
        mStagesQueue.offer(new MmiStageReadAncNv(this));
        startPollStageQueue();
    }

    /**
     * With a partner, the partner destination is looked up first, then the partner key is
     * reclaimed and written, then the local key. The lengths are narrowed to short. These stages
     * are only queued here; they run when startPollStageQueue is next called or a response
     * advances the queue.
     */
    public void saveAncData(byte[] nvBinData, boolean isPartnerExisting, int nv_key_id) {
        if (isPartnerExisting)
        {
            mStagesQueue.offer(new MmiStageGetAvaDst(this));
            mStagesQueue.offer(new MmiStage_ReclaimNvkeyRelay(this, (short) nvBinData.length));

            mStagesQueue.offer(new MmiStage_WriteNVRelay(this, nv_key_id, nvBinData, 3));
        }
        mStagesQueue.offer(new MmiStage_ReclaimNvkey(this, (short) nvBinData.length));

        mStagesQueue.offer(new MmiStage_WriteNV(this, nv_key_id, nvBinData, 3));

    }

    public void doRoleSwitch() {
        mStagesQueue.offer(new MmiStageRoleSwitch(this));
        startPollStageQueue();
    }

    public void checkAgentChannel() {
        mStagesQueue.offer(new MmiStageCheckAgentChannel(this));
        startPollStageQueue();
    }

    public void checkPartnerExistence() {
        mStagesQueue.offer(new MmiStageGetAvaDst(this));
        startPollStageQueue();
    }

    public void queryVpLanguage() {
        mStagesQueue.offer(new MmiStageQueryVPLanguage(this));
        startPollStageQueue();
    }

    public void getVpIndex() {
        mStagesQueue.offer(new MmiStageGetVpIndex(this));
        startPollStageQueue();
    }

    public void setVpIndex(byte index) {
        mStagesQueue.offer(new MmiStageSetVpIndex(this, index));
        startPollStageQueue();
    }

    public void getAncStatus() {
        mStagesQueue.offer(new MmiStageGetAncStatus(this));
        startPollStageQueue();
    }

    public void triggerAdaptiveCalibrationAncFF(boolean is_tws)
    {
        // Local calibration and its result stage come first; the relay pair is added only for TWS,
        // so the partner runs after the agent.
        mStagesQueue.offer(new MmiStageAdaptiveCalibrationAncFF(this, 0));
        mStagesQueue.offer(new MmiStageAncActiveResult(this, 3));
        if (is_tws) {
            mStagesQueue.offer(new MmiStageAdaptiveCalibrationAncFFRelay(this, 0));
            mStagesQueue.offer(new MmiStageAncActiveResultRelay(this, 3));
        }
        startPollStageQueue();
    }

    public void resetAncCalibrationParameter(boolean is_tws)
    {
        // Same sequence as the result stages above, but built with the extra true argument; the
        // partner stage is again added only when is_tws is set.
        mStagesQueue.offer(new MmiStageAncActiveResult(this, true, 3));
        if (is_tws) {
            mStagesQueue.offer(new MmiStageAncActiveResultRelay(this, true, 3));
        }
        startPollStageQueue();
    }

    public void setGameModeState(boolean is_enabled) {
        mStagesQueue.offer(new MmiStageSetGameMode(this, is_enabled));
        startPollStageQueue();
    }

    public void getGameModeState() {
        mStagesQueue.offer(new MmiStageGetGameMode(this));
        startPollStageQueue();
    }

    public void setAncAdaptiveCheckState(boolean enable) {
        mStagesQueue.offer(new MmiStageAdaptiveCheck(this, enable));
        startPollStageQueue();
    }

    public void doLeakageDetection(boolean enable) {
        mStagesQueue.offer(new MmiStageLeakageDetection(this, enable));
        startPollStageQueue();
    }

    public void setAncPassThruGain(short gain) {
        mStagesQueue.offer(new MmiStageSetAncPassThruGain(this, gain));
        startPollStageQueue();
    }

    public void getPassThruGain() {
        mStagesQueue.offer(new MmiStageGetPassThruGain(this));
        startPollStageQueue();
    }

    public void setAudioPath(byte audioPath) {
        mStagesQueue.offer(new MmiStageSetAudioPath(this, audioPath));
        startPollStageQueue();
    }

    public void getAudioPath() {
        mStagesQueue.offer(new MmiStageGetAudioPath(this));
        startPollStageQueue();
    }

    /**
     * With both flags false nothing is queued, and startPollStageQueue is still called.
     */
    public void getVaIndex(boolean to_agent, boolean to_partner) {
        if (to_agent) {
            mStagesQueue.offer(new MmiStageGetVaIndex(this));
        }
        if (to_partner) {
            mStagesQueue.offer(new MmiStageGetVaIndexRelay(this));
        }
        startPollStageQueue();
    }

    /**
     * Order with a partner: partner set, local set, partner reload, local reload. Both reloads use
     * key 0xF2EA, and each is queued after the write it follows.
     */
    public void setVaIndex(byte index, boolean is_partner_exist) {

        if (is_partner_exist) {
            mStagesQueue.offer(new MmiStageSetVaIndexRelay(this, index));
        }
        mStagesQueue.offer(new MmiStageSetVaIndex(this, index));

        if (is_partner_exist) {
            mStagesQueue.offer(new MmiStageReloadNvRelay(this, (short) 0xF2EA));
        }
        mStagesQueue.offer(new MmiStageReloadNv(this, (short) 0xF2EA));

        startPollStageQueue();
    }

    public void getKeyMap(boolean to_agent, boolean to_partner) {
        if (to_agent) {
            mStagesQueue.offer(new MmiStageGetKeyMap(this));
        }
        if (to_partner) {
            mStagesQueue.offer(new MmiStageGetKeyMapRelay(this));
        }
        startPollStageQueue();
    }

    /**
     * For each side, the key map, the peer key map and a reload of key 0xF2E7 are queued in that
     * order. Agent stages go before partner stages when both flags are set.
     */
    public void setKeyMap(boolean to_agent, boolean to_partner) {
        if (to_agent) {
            mStagesQueue.offer(new MmiStageSetKeyMap(this));
            mStagesQueue.offer(new MmiStageSetPeerKeyMap(this));
            mStagesQueue.offer(new MmiStageReloadNv(this, (short) 0xF2E7));
        }
        if (to_partner) {
            mStagesQueue.offer(new MmiStageSetKeyMapRelay(this));
            mStagesQueue.offer(new MmiStageSetPeerKeyMapRelay(this));
            mStagesQueue.offer(new MmiStageReloadNvRelay(this, (short) 0xF2E7));
        }
        startPollStageQueue();
    }

    public void getAntennaInfo(boolean to_agent, boolean to_partner) {
        if (to_agent) {
            mStagesQueue.offer(new MmiStageGetAntennaInfo(this));
        }
        if (to_partner) {
            mStagesQueue.offer(new MmiStageGetAntennaInfoRelay(this));
        }
        startPollStageQueue();
    }

    public void getA2dpInfo() {
        mStagesQueue.offer(new MmiStageGetA2dpInfo(this));
        startPollStageQueue();
    }

    /**
     * The five NV reads are queued back to back and run in this order, one response at a time.
     */
    public void getFieldTrialRelatedNV() {
        mStagesQueue.offer(new MmiStageGetNV_AACEnabled(this));
        mStagesQueue.offer(new MmiStageGetNV_AACSettings(this));
        mStagesQueue.offer(new MmiStageGetNV_SBCSettings(this));
        mStagesQueue.offer(new MmiStageGetNV_3MEnabled(this));
        mStagesQueue.offer(new MmiStageGetNV_A2dpSinkLatency(this));
        startPollStageQueue();
    }

    /**
     * An exception from building either stage or from the poll call is reported as a stop of
     * MmiStageSetClassicDeviceName on a new thread, not on the caller's thread.
     */
    public void setClassicDeviceName(String deviceName, boolean isTws) {
        try {
            mStagesQueue.offer(new MmiStageSetClassicDeviceName(this, deviceName));
            if (isTws) {
                mStagesQueue.offer(new MmiStageSetClassicDeviceNameRelay(this, deviceName));
            }
            startPollStageQueue();
        } catch (java.lang.Exception e1) {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    gLorvevelMmiListenerMgr.onStopped("MmiStageSetClassicDeviceName");
                }
            }).start();
        }
    }

    /**
     * Each side gets a default-name read followed by a user-name read. The target rules are the
     * same as in getFwInfo: AGENT is local only, PARTNER is relay only, any other value is both.
     */
    public void getClassicDeviceName(AgentPartnerEnum to) {
        if (to != AgentPartnerEnum.PARTNER) {
            mStagesQueue.offer(new MmiStageGetClassicDefaultDeviceName(this));
            mStagesQueue.offer(new MmiStageGetClassicUserDeviceName(this));
        }
        if (to != AgentPartnerEnum.AGENT) {
            mStagesQueue.offer(new MmiStageGetClassicDefaultDeviceNameRelay(this));
            mStagesQueue.offer(new MmiStageGetClassicUserDeviceNameRelay(this));
        }

        startPollStageQueue();
    }

    public void getClassicDeviceAddr(AgentPartnerEnum to) {
        if (to != AgentPartnerEnum.PARTNER) {
            mStagesQueue.offer(new MmiStageGetClassicDeviceAddr(this));
        }
        if (to != AgentPartnerEnum.AGENT) {
            mStagesQueue.offer(new MmiStageGetClassicDeviceAddrRelay(this));
        }
        startPollStageQueue();
    }

    public void getAutoPlayPauseStatus() {
        mStagesQueue.offer(new MmiStage_IR_GetOnOff(this));
        startPollStageQueue();
    }

    public void setAutoPlayPauseStatus(boolean onOff) {
        mStagesQueue.offer(new MmiStage_IR_SetOnOff(this, onOff));
        startPollStageQueue();
    }

    /**
     * Listeners hear about partner presence on every call, even when the value is unchanged.
     * Non-null means present.
     */
    public void setAwsPeerDst(Dst peerDst) {
        mAwsPeerDst = peerDst;
        if (mAwsPeerDst != null) {
            gLorvevelMmiListenerMgr.notifyPartnerExisting(true);
        }
        else {
            gLorvevelMmiListenerMgr.notifyPartnerExisting(false);
        }
    }

    public Dst getAwsPeerDst() {
        return mAwsPeerDst;
    }

    /**
     * Only forwards to listeners; isRight is not stored.
     */
    public void setAgentIsRight(boolean isRight) {
        gLorvevelMmiListenerMgr.notifyAgentIsRight(isRight);
    }

    /**
     * Drops pending stages only. A stage already in mCurrentStage keeps running until its response
     * or timeout.
     */
    public void renewStageQueue() {
        if (mStagesQueue != null) {
            mStagesQueue.clear();
        }
    }

    public AbstractHost getHost() { return mAbstractHost; }

    /**
     * Starts the head stage only when idle. For example, if findMe is queued while getBattery is
     * in flight, findMe waits until the battery response makes the data listener poll it.
     */
    public synchronized void startPollStageQueue() {
        gLogger.d(TAG, "startPollStageQueue");
        try {

           if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {

                // The started stage stays in mCurrentStage until the data listener or
                // RspTimeoutTask replaces or clears it.
                if (mCurrentStage == null) {
                    mCurrentStage = mStagesQueue.poll();
                    mCurrentStage.start();
                } else {
                    gLogger.d(TAG, "mCurrentStage is " + mCurrentStage.getSimpleName());
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Handles race ID 0x0D00 of type 0x5B or 0x5D, and always returns true for those. The first
     * pair with type 0x05 is taken as the partner.
     */
    private boolean checkTwsLinkStatusChangeReport(int raceId, byte[] packet, int raceType) {
        if ((raceType == 0x5B || raceType == 0x5D) &&
            (raceId == 0x0D00)) {
            // Payload from offset 6 is a list of (type, id) pairs
            List<Dst> dstList = new ArrayList<>();
            // Pairs start at byte 6, and a trailing odd byte is ignored. A 10-byte packet yields
            // pairs at 6–7 and 8–9; an 11-byte packet yields the same two pairs; a 6-byte packet
            // yields none, so the partner is reported as absent.
            for (int i = 6; i < packet.length-1; i=i+2) {
                Dst dst = new Dst();
                dst.Type = packet[i];
                dst.Id = packet[i+1];
                dstList.add(dst);
            }

            Dst peerDst = null;
            for (Dst dst : dstList) {
                if (dst.Type == 0x05) {
                    peerDst = dst;
                    break;
                }
            }

            if (peerDst == null) {
                gLogger.d(TAG, "partner not existing");
            }
            else {
                gLogger.d(TAG, "partner found");
            }

            // Called in both cases, so a report without a type-0x05 entry clears mAwsPeerDst.
            setAwsPeerDst(peerDst);
            return true;
        }
        return false;
    }

    /**
     * Shares type 0x5A and race ID 0x0900 with the role handover report, and is told apart by
     * module 0x0A read from bytes 6 and 7.
     */
    private boolean isDeviceAudioPathNotify(int raceId, byte[] packet, int raceType) {
        if (raceType != 0x5A) return false;
        if (raceId != 0x0900) return false;
        // The length check guarantees that byte 8, the audio path, exists before it is read.
        if (packet.length < 9) return false;
        if (Converter.bytesToShort(packet[7], packet[6]) != 0x0A) return false;

        gLogger.d(TAG, "isDeviceAudioPathNotify");

        byte audioPath = packet[8];
        gLorvevelMmiListenerMgr.notifyAudioPath(audioPath);

        return true;
    }

    /**
     * Module 20, which is 0x14 in bytes 6 and 7, marks a handover result. Byte 8 is zero on
     * success and byte 9 is the current agent channel.
     */
    private boolean isDeviceRhoDone(int raceId, byte[] packet, int raceType) {
        if (raceType != 0x5A) return false;
        if (raceId != 0x0900) return false;

        gLogger.d(TAG, "isDeviceRhoDone()");
        if (Converter.bytesToShort(packet[7], packet[6]) != 0x14) {
            gLogger.d(TAG, "module != 20");
            return false;
        }

        byte result = packet[8];
        byte curAgentChannel = packet[9];
        gLogger.d(TAG, "result = " + Converter.byte2HexStr(result) + ", agentChannel = " + Converter.byte2HexStr(curAgentChannel));

        boolean isSuccess = (result == 0x00) ? true : false;
        gLorvevelMmiListenerMgr.notifyRhoDone(isSuccess, curAgentChannel);

        if (isSuccess) {
            // Only a successful handover updates the side; channel 0x01 is reported as agent on
            // the right and any other value as not right.
            setAgentIsRight(curAgentChannel == 0x01);
        }
        return true;
    }

    /**
     * Returns the number of NV entries parsed, or 0 when the path is empty or parsing fails. The
     * count grows per entry even when target is neither AGENT nor PARTNER, in which case no write
     * stages are queued.
     */
    public int startUpdateSingleNvr(String nvrFilePath, AgentPartnerEnum target, boolean bDoRoleSwitch, boolean isNeedReboot)
    {
        if (nvrFilePath == null || nvrFilePath.isEmpty()) return 0;

        gLogger.d(TAG, "startUpdateSingleNvr Ver:3.0.4.2021102210");
        gLogger.d(TAG, "nvrFilePath = " + nvrFilePath);
        // In case previous stages exists
        renewStageQueue();

        NvrBinParser nvrBinParser = null;
        int restartCount = 0;

        nvrBinParser = new NvrBinParser(nvrFilePath);
        if (!nvrBinParser.startParse()) return 0;

        List<NvrDescriptor> nvrDescriptorList = nvrBinParser.getListNvrDescriptor();
        if (nvrDescriptorList != null) {
            for (NvrDescriptor nvrDescriptor : nvrDescriptorList) {
                restartCount++;
                if (target == AgentPartnerEnum.AGENT) {
                    // Each entry becomes two stages, a reclaim sized by the value length and then
                    // a write of key and value. So n entries give 2n stages before the final step.
                    mStagesQueue.offer(new MmiStage_ReclaimNvkey(this, (short)nvrDescriptor.getNvValue().length, 3));
                    mStagesQueue.offer(new MmiStage_WriteNV(this, nvrDescriptor.getNvKey(), nvrDescriptor.getNvValue(), 3));
                }
                if (target == AgentPartnerEnum.PARTNER) {
                    mStagesQueue.offer(new MmiStage_ReclaimNvkeyRelay(this, (short)nvrDescriptor.getNvValue().length, 3));
                    mStagesQueue.offer(new MmiStage_WriteNVRelay(this, nvrDescriptor.getNvKey(), nvrDescriptor.getNvValue(), 3));
                }
            }
            byte[] resetKeyId = {0x00, 0x19};
            // Role switch takes precedence: a reboot key event is queued only when no role switch
            // was requested.
            if (bDoRoleSwitch) {
                mStagesQueue.offer(new MmiStageRoleSwitch(this));
            }
            else if (isNeedReboot){
                mStagesQueue.offer(new MmiStageSendKeyEvent(this, resetKeyId, 3));
            }
        }
        startPollStageQueue();
        // Counts entries, not stages. For example, three entries give a return of 3 and up to
        // seven queued stages.
        return restartCount;
    }

    /**
     * Both paths must be non-empty. The partner file is parsed and queued before the agent file.
     */
    public int startUpdateDualNvr(String agentNvrFilePath, String partnerNvrFilePath)
    {
        if (agentNvrFilePath == null || agentNvrFilePath.isEmpty()) return 0;
        if (partnerNvrFilePath == null || partnerNvrFilePath.isEmpty()) return 0;

        gLogger.d(TAG, "startUpdateDualNvr Ver:3.0.4.2021102210");
        gLogger.d(TAG, "agentFilePath = " + agentNvrFilePath);
        gLogger.d(TAG, "partnerFilePath = " + partnerNvrFilePath);

        // In case previous stages exists
        renewStageQueue();

        // The partner lookup is queued first, so it runs before any relay write.
        mStagesQueue.offer(new MmiStageGetAvaDst(this, 3));

        NvrBinParser nvrBinParser = null;
        int restartCount = 0;

        nvrBinParser = new NvrBinParser(partnerNvrFilePath);
        // A failed parse of either file clears everything already queued, including the lookup and
        // any partner writes, and returns 0.
        if (!nvrBinParser.startParse()) {
            renewStageQueue();
            return 0;
        }

        List<NvrDescriptor> nvrDescriptorList_relay = nvrBinParser.getListNvrDescriptor();
        if (nvrDescriptorList_relay != null) {
            for (NvrDescriptor nvrDescriptor : nvrDescriptorList_relay) {
                restartCount++;
                mStagesQueue.offer(new MmiStage_ReclaimNvkeyRelay(this, (short)nvrDescriptor.getNvValue().length, 3));
                mStagesQueue.offer(new MmiStage_WriteNVRelay(this, nvrDescriptor.getNvKey(), nvrDescriptor.getNvValue(), 3));
            }
        }

        nvrBinParser = new NvrBinParser(agentNvrFilePath);
        if (!nvrBinParser.startParse()) {
            renewStageQueue();
            return 0;
        }

        List<NvrDescriptor> nvrDescriptorList = nvrBinParser.getListNvrDescriptor();
        if (nvrDescriptorList != null) {
            for (NvrDescriptor nvrDescriptor : nvrDescriptorList) {
                restartCount++;
                mStagesQueue.offer(new MmiStage_ReclaimNvkey(this, (short)nvrDescriptor.getNvValue().length, 3));
                mStagesQueue.offer(new MmiStage_WriteNV(this, nvrDescriptor.getNvKey(), nvrDescriptor.getNvValue(), 3));
            }
        }

        // Each side whose list was non-null gets a key event, the partner's first. For example, 2
        // partner and 3 agent entries give 1 + 4 + 6 + 2 = 13 stages and a return value of 5.
        byte[] resetKeyId = {0x00, 0x19};
        if  (nvrDescriptorList_relay != null) {
            mStagesQueue.offer(new MmiStageSendKeyEventRelay(this, resetKeyId, 3));
        }
        if (nvrDescriptorList != null) {
            mStagesQueue.offer(new MmiStageSendKeyEvent(this, resetKeyId, 3));
        }

        startPollStageQueue();
        return restartCount;
    }



    public void getSdkVersion() {
        mStagesQueue.offer(new MmiStageGetSdkVersion(this, 3));
        startPollStageQueue();
    }

    public void getSdkFullVersion() {
        mStagesQueue.offer(new MmiStageGetSdkFullVersion(this));
        startPollStageQueue();
    }

    /**
     * Runs on the Timer thread once mRspTimeout ms have passed since startRspTimer and no matching
     * response has stopped the timer.
     */
    class RspTimeoutTask extends TimerTask {
        @Override
        public void run() {
            gLogger.d(TAG, "RspTimeoutTask()");
            // The timeout is reset before the lock is taken, so it happens even if the lock cannot
            // be obtained.
            setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
            String stageName;
            boolean bIsCustomizedStage = false;
            try {
                // stopRspTimer cancels the Timer that is running this task; java.util.Timer lets
                // the running task finish.
                if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    stopRspTimer();
                    // With no current stage there is nothing to fail, so only the scheduler lock
                    // is released.
                    if (mCurrentStage == null) {
                        mCurrentStage = null;
                        mAbstractHost.unlockScheduler(SCHEDULER_LOCK_NAME);
                        return;
                    }

                    stageName = mCurrentStage.getSimpleName();
                    gLogger.d(TAG, stageName + ": RspTimeoutTask");

                    // A retry returns while keeping the stage current and the queue intact.
                    if (mCurrentStage.doRetry()) {
                        return;
                    }

                    // Unlike a failed response, an unanswered stage that is not retried always
                    // ends the flow: the queue is cleared and the manager goes idle whatever the
                    // stop flags are.
                    renewStageQueue();
                    boolean bIsStopWhenFail = mCurrentStage.isStopWhenFail();
                    bIsCustomizedStage = mCurrentStage.isCustomizedStage();
                    mCurrentStage = null;
                    mAbstractHost.unlockScheduler(SCHEDULER_LOCK_NAME);

                    // The stop flags only choose the callback: onStopped when either flag is set,
                    // otherwise a response timeout.
                    if (bIsStopWhenFail || mIsMgrStopWhenFail) {
                        gLogger.d(TAG, "doRetry() return false, stop");

                        if (bIsCustomizedStage && mLorvevelCustomizedApiListener != null) {
                            gLogger.d(TAG, "mLorvevelCustomizedApiListener.onStopped()");

                            mLorvevelCustomizedApiListener.onStopped(stageName);
                            return;
                        }

                        gLogger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                        gLorvevelMmiListenerMgr.onStopped(stageName);
                        return;
                    }


                    // Customized stages report to their own listener when one is set; all others
                    // go to the shared manager's onResponseTimeout, which carries no stage name.
                    if (bIsCustomizedStage && mLorvevelCustomizedApiListener != null) {
                        gLogger.d(TAG, "mLorvevelCustomizedApiListener.onRspTimeout()");

                        mLorvevelCustomizedApiListener.onRspTimeout(stageName);
                        return;
                    }

                    gLogger.d(TAG, "gLorvevelMmiListenerMgr.onResponseTimeout()");
                    gLorvevelMmiListenerMgr.onResponseTimeout();
                }
            } catch (Exception e) {
                gLogger.e(e);
            } finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
        }
    }

    /**
     * Not applied to a timer already running; see mRspTimeout.
     */
    public void setRespTimeout(int timeout_ms) {
        mRspTimeout = timeout_ms;
    }

    /**
     * Cancels both the Timer and its task and nulls the fields, so a later startRspTimer always
     * builds new ones.
     */
    public void stopRspTimer() {
        gLogger.d(TAG, "stopRspTimer()");
        try {
            if (mUnfairTimerLocker.tryLock() || mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                }
                if (mTimeoutTaskForRspTimeout != null) {
                    mTimeoutTaskForRspTimeout.cancel();
                    mTimeoutTaskForRspTimeout = null;
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            mUnfairTimerLocker.unlock();
        }
    }

    /**
     * Called with the timer lock held, the nested stopRspTimer reacquires it reentrantly. Its
     * finally releases one hold and this method's finally releases the other.
     */
    public void startRspTimer() {

        gLogger.d(TAG, "startRspTimer()");
        try {
            if (mUnfairTimerLocker.tryLock() || mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {

                stopRspTimer();    // Always stop the original

                mTimerForRspTimeout = new Timer();
                mTimeoutTaskForRspTimeout = new RspTimeoutTask();

                // One-shot schedule: the task fires once after mRspTimeout ms, 2000 by default.
                mTimerForRspTimeout.schedule(mTimeoutTaskForRspTimeout, mRspTimeout);
                gLogger.d(TAG, "Rsp Timer started with timeout(ms): " + mRspTimeout);
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            mUnfairTimerLocker.unlock();
        }
    }

    /**
     * An empty list returns early without replacing mLorvevelCustomizedApiListener. Otherwise the
     * listener is replaced and the stages are appended behind any already queued.
     */
    public void startCustomizedMmiStages(LinkedList<MmiStage> stageList, LorvevelCustomizedApiListener listener) {
        if (stageList.isEmpty()) {
            gLogger.d(TAG, "stageList.isEmpty()");
            return;
        }

        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mLorvevelCustomizedApiListener = listener;
                for (MmiStage stage : stageList) {
                    mStagesQueue.offer(stage);
                }

                // The flow lock is already held here; the reentrant lock lets startPollStageQueue
                // take it again.
                startPollStageQueue();
            }
        } catch (Exception e) {
            gLogger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }

    }

}
