/*
 * Runs ANC commands against a connected device as a queue of stage objects, one at a time. Each
 * public request method appends one or more stages to mStagesQueue and calls startPollStageQueue,
 * which starts the head stage only when no stage is current. Incoming packets reach
 * onHostPacketReceived. It first diverts device notifications and link-status reports, then gives
 * a matching response to the current stage and either advances, retries or stops and clears the
 * queue. RspTimeoutTask, armed by startRspTimer, handles a missing response in a similar way.
 * mCurrentStage is guarded by mUnfairFlowLocker and the timer fields by mUnfairTimerLocker, and
 * the host scheduler is released as "LorvevelANC" when the queue runs dry or is stopped.
 */
package com.lorvevel.libanc;

import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libanc.stage.AncStageAncOff;
import com.lorvevel.libanc.stage.AncStageAncOn;
import com.lorvevel.libanc.stage.AncStageGetAdaptiveAncLogInfo;
import com.lorvevel.libanc.stage.AncStageGetAdaptiveAncLogInfoRelay;
import com.lorvevel.libanc.stage.AncStageGetAncStatus;
import com.lorvevel.libanc.stage.AncStageGetEarCompensationStatus;
import com.lorvevel.libanc.stage.AncStageGetEnvironmentDetectionInfo;
import com.lorvevel.libanc.stage.AncStageGetEnvironmentDetectionStatus;
import com.lorvevel.libanc.stage.AncStageGetUserUnawareStatus;
import com.lorvevel.libanc.stage.AncStageSetEnvironmentDetectionStatus;
import com.lorvevel.libanc.stage.AncStageSetUserUnawareStatus;
import com.lorvevel.libanc.stage.AncStageStartAncUserTrigger;
import com.lorvevel.libanc.stage.AncStageUpdateAncUserTriggerCoef;
import com.lorvevel.libanc.stage.AncStageUpdateAncUserTriggerCoefRelay;
import com.lorvevel.libanc.stage.ILorvevelAncStage;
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
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LorvevelAncMgr implements LorvevelMgrInterface {
    private static final String TAG = "LorvevelAncMgr";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Default response timeout in milliseconds. mRspTimeout is reset to it after a stop or a
     * timeout; it is a mutable static, so a change affects every instance.
     */
    public static int TIMEOUT_RACE_CMD_NOT_RSP = 2000;

    LorvevelAncListenerMgr gLorvevelAncListenerMgr = LorvevelAncListenerMgr.getInstance();

    /**
     * Pending stages in FIFO order. It is a concurrent queue because the request methods offer to
     * it without holding mUnfairFlowLocker.
     */
    protected Queue<ILorvevelAncStage> mStagesQueue = new ConcurrentLinkedQueue<>();;
    /**
     * The stage whose response is awaited; null means idle, which is how startPollStageQueue
     * decides whether to start the head of the queue.
     */
    private ILorvevelAncStage mCurrentStage;
    private TimerTask mTimeoutTaskForRspTimeout;
    /**
     * Delay used by the next startRspTimer call; a change does not affect a timer that is already
     * running.
     */
    private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;
    private Timer mTimerForRspTimeout;
    /**
     * When true, a failed stage that will not retry stops the whole queue even if its own
     * isStopWhenFail() is false.
     */
    private boolean mIsMgrStopWhenFail = false;
    /**
     * Peer destination taken from the latest link-status report; it is null when the report listed
     * no entry of type 0x05.
     */
    private Dst mAwsPeerDst;

    private final int TIMEOUT_FLOW_LOCKER = 5000;
    private final int TIMEOUT_TIMER_LOCKER = 3000;

    /**
     * Held while a packet, a timeout or a start request changes mCurrentStage, so these three
     * paths never advance the queue at the same time.
     */
    ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    ReentrantLock mUnfairTimerLocker = new ReentrantLock();

    private boolean mIsCheckPartnerStatusBeforeAncUserTrigger = true;

    private HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            gLogger.d(TAG, "onHostPacketReceived");
            try {
                // A free lock is taken at once; otherwise the thread waits up to 5000 ms, and if
                // it is still busy the packet is dropped unprocessed with a return of true.
                if (!mUnfairFlowLocker.tryLock()) {
                    if (!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                }

                // The id is built from bytes 4 and 5 with packet[5] passed first. The type is byte
                // 1 widened to int, so 0x5D gives 93. A packet shorter than 6 bytes throws here,
                // and the catch below logs it.
                int race_id = Converter.bytesToU16(packet[5], packet[4]);
                int race_type =  packet[1];
                // A consumed notification is not a response, so it never reaches the current stage
                // or the queue logic.
                if (checkNotifyFromDevice(race_id, packet, race_type)) {
                    return true;
                }

                // The return value is ignored, so a link-status report still goes through the
                // stage checks below.
                checkTwsLinkStatusChangeReport(race_id, packet, race_type);

                if (mCurrentStage == null) {
                    gLogger.d(TAG, "mCurrentStage == null");
                    return false;
                }

                if (mCurrentStage.isWaitingResp() == false) {
                    gLogger.d(TAG, "mIsWaitingResp == false");
                    return false;
                }

                gLogger.d(TAG, "packet: " + Converter.byte2HexStr(packet));
                // Packets the stage does not recognise are left alone; the current stage keeps
                // waiting and its timer keeps running.
                if (!mCurrentStage.isExpectedResp(race_id, race_type, packet) ) {
                    gLogger.d(TAG, "not the expected race ID or Type");
                    return false;
                }

                // The timer is stopped before handleResp so RspTimeoutTask cannot fire while the
                // stage is processing its answer.
                stopRspTimer();
                mCurrentStage.handleResp(race_id, packet, race_type);

                if (mCurrentStage.isRespStatusSuccess()) {
                    gLorvevelAncListenerMgr.notifyAppListenersSuccess(mCurrentStage.getSimpleName());
                }
                else if (mCurrentStage.doRetry()) {
                    return true;
                }
                else {
                    // A failure without a retry stops everything only when the manager flag or the
                    // stage flag asks for it. Otherwise control falls through and advances to the
                    // next stage just as on success, but without the success notification.
                    if (mIsMgrStopWhenFail || mCurrentStage.isStopWhenFail()) {
                        gLogger.d(TAG, "stop when fail");
                        setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
                        // The name is captured before mCurrentStage is cleared, because onStopped
                        // reports it.
                        String stage_name = mCurrentStage.getSimpleName();
                        renewStageQueue();
                        mCurrentStage.isCustomizedStage();

                        mCurrentStage = null;
                        mAbstractHost.unlockScheduler("LorvevelANC");
                        gLogger.d(TAG, "gLorvevelAncListenerMgr.onStopped()");
                        gLorvevelAncListenerMgr.onStopped(stage_name);
                        return true;
                    }
                }

                //Goto next
                mCurrentStage = mStagesQueue.poll();
                // After success or a non-stopping failure the next queued stage is started; an
                // empty queue ends the flow.
                if (mCurrentStage != null) {
                    gLogger.d(TAG, "mCurrentStage = " + mCurrentStage.getSimpleName());
                    mCurrentStage.start();
                }
                else {
                    gLogger.d(TAG, "mCurrentStage == null");
                    // With nothing left to run, the host scheduler is released so other senders
                    // can transmit.
                    mAbstractHost.unlockScheduler("LorvevelANC");
                }
            }
            catch (Exception e) {
                gLogger.e(e);
            }
            finally {
                // This check is needed because the early return on lock timeout reaches this block
                // without holding the lock.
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

    private boolean checkNotifyFromDevice(int race_id, byte[] packet, int race_type) {
        // Requires at least 16 bytes, byte 1 equal to 0x5D and id 3605. Only subtype 0x03 in byte
        // 6 is consumed; other packets with this id fall through to normal stage handling.
        if ((packet.length >= 16) && (packet[1] == (byte)0x5D) && (race_id == 3605)) { //race id @ index 4 and 5
            if ((packet[6] == (byte) 0x03)) { //environment detection info
                // Each gain is a signed 16-bit value scaled by 1/100, so a raw 250 becomes 2.5 and
                // a raw -150 becomes -1.5.
                double ff_gain = Converter.bytesToShort(packet[8], packet[7]) / (double)100;
                double fb_gain = Converter.bytesToShort(packet[10], packet[9]) / (double)100;
                // Byte 11 is taken as a signed byte, so values above 127 come out negative.
                int dB_spl = packet[11];
                int agent_stationary_noise = Converter.bytesToShort(packet[13], packet[12]);
                int partner_stationary_noise = Converter.bytesToShort(packet[15], packet[14]);

                EnvironmentDetectionInfo obj = new EnvironmentDetectionInfo(dB_spl, ff_gain, fb_gain, agent_stationary_noise, partner_stationary_noise);
                gLogger.d(TAG, "notifyUpdateDeviceData: module id = 300");
                gLorvevelAncListenerMgr.notifyUpdateDeviceData(300, obj);
                return true;
            }
        }
        return false;
    }

    private HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostDisconnected() {
            // A disconnect only stops the response timer. The current stage and the queue are left
            // as they are until onHostInitialized clears them.
            gLogger.d(TAG, "onHostDisconnected reopen flag: " + mAbstractHost.getReopenFlag());
            stopRspTimer();
            if (mAbstractHost.getReopenFlag()) {
                mAbstractHost.reopen();
            }
        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostInitialized() {
            // The transport is switched first. Pending and current stages are then dropped under
            // the flow lock; if that lock cannot be taken within 5000 ms, nothing is cleared.
            mAbstractHost.changeTransport(AbstractTransport.Type.H4);
            try {
                if ( mUnfairFlowLocker.tryLock() ) {
                    mStagesQueue.clear();
                    mCurrentStage = null;
                } else if ( mUnfairFlowLocker.tryLock( TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS ) ) {
                    mStagesQueue.clear();
                    mCurrentStage = null;
                }
            }
            catch (Exception e) {
                gLogger.e(e);
            }
            finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }

        }

        @Override
        public void onHostError(int errCode) {

        }
    };

    String mBdAddr;
    AbstractHost mAbstractHost;
    private LinkParam mLinkParam;

    /**
     * Registers the app listener in the shared singleton listener manager, and both host
     * listeners, under the key "LorvevelAncMgr".
     */
    public LorvevelAncMgr(String bdAddr, AbstractHost host, LorvevelAncListener app_listener, LinkParam param) {
        mBdAddr = bdAddr;
        gLorvevelAncListenerMgr.addListener("LorvevelAncMgr", app_listener);
        mAbstractHost = host;
        mAbstractHost.addHostStateListener("LorvevelAncMgr", mHostStateListener);
        mAbstractHost.addHostDataListener("LorvevelAncMgr", mHostDataListener);
        mLinkParam = param;
    }

    /**
     * Same as the other constructor but adds no app listener; callers can add one later with
     * addListener.
     */
    public LorvevelAncMgr(String bdAddr, AbstractHost host, LinkParam param) {
        mBdAddr = bdAddr;
        mAbstractHost = host;
        mAbstractHost.addHostStateListener("LorvevelAncMgr", mHostStateListener);
        mAbstractHost.addHostDataListener("LorvevelAncMgr", mHostDataListener);
        mLinkParam = param;
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    @Override
    public void destroy() {
        gLogger.e(TAG, "destroy()");
        try {
            stopRspTimer();
            if (mAbstractHost != null) {
                mAbstractHost.unlockScheduler("LorvevelANC");
                mAbstractHost.removeHostStateListener("LorvevelAncMgr");
                mAbstractHost.removeHostDataListener("LorvevelAncMgr");
            }
            gLorvevelAncListenerMgr.clearListener();
        }
        catch(Exception e) {
            gLogger.e(e);
        }
    }

    public void addListener(String name, LorvevelAncListener listener) {
        gLorvevelAncListenerMgr.addListener(name, listener);
    }
    public void removeListener(String name) {
        gLorvevelAncListenerMgr.removeListener(name);
    }

    public void setMgrStopWhenFail(boolean isStop) {
        mIsMgrStopWhenFail = isStop;
    }

    public void setAwsPeerDst(Dst dst) {
        mAwsPeerDst = dst;
    }

    public Dst getAwsPeerDst() {
        return mAwsPeerDst;
    }

    /**
     * Drops only pending stages; the current stage, if any, keeps running.
     */
    public synchronized void renewStageQueue() {
        if (mStagesQueue != null) {
            mStagesQueue.clear();
        }
    }

    public AbstractHost getHost() {
        return mAbstractHost;
    }

    /**
     * If a stage is already current, the new stages just wait and are picked up by
     * onHostPacketReceived when it completes. If the flow lock cannot be taken within 5000 ms,
     * nothing is started.
     */
    public synchronized void startPollStageQueue()
    {
        gLogger.d(TAG, "startPollStageQueue");
        try {
            if (mUnfairFlowLocker.tryLock()) {
                if (mCurrentStage == null) {
                    mCurrentStage = mStagesQueue.poll();
                    mCurrentStage.start();
                } else {
                    gLogger.d(TAG, "mCurrentStage is " + mCurrentStage.getSimpleName());
                }
            } else if (mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mCurrentStage == null) {
                    mCurrentStage = mStagesQueue.poll();
                    mCurrentStage.start();
                } else {
                    gLogger.d(TAG, "mCurrentStage is " + mCurrentStage.getSimpleName());
                }
            }
        }
        catch (Exception e) {
            gLogger.e(e);
        }
        finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Handles type 91 or 93 with id 3328. The bytes from index 6 are read as (type, id) pairs: a
     * length of 10 yields pairs at 6/7 and 8/9, and a length of 11 yields the same pairs with byte
     * 10 ignored. The first pair of type 0x05 becomes the peer; with none, the peer is set to
     * null.
     */
    private boolean checkTwsLinkStatusChangeReport(int race_id, byte[] packet, int race_type_from_packet) {
        if ( (race_type_from_packet == 91) ||
                (race_type_from_packet == 93) ) {
            if (race_id == 3328) {
                Dst partner_dst = null;
                List<Dst> device_list = new ArrayList<>(); //Dst Type (1B) + Dst Id (1B)
                for (int i = 6; i < packet.length - 1; i = i + 2) {
                    Dst dst = new Dst();
                    dst.Type = packet[i];
                    dst.Id = packet[i+1];
                    device_list.add(dst);
                }

                for (Dst dst : device_list) {
                    if (dst.Type == 0x05) { //AWS
                        partner_dst = dst;
                        break;
                    }
                }

                if (partner_dst == null) {
                    gLogger.d(TAG, "partner not existing");
                }
                else {
                    gLogger.d(TAG, "partner found");
                }

                setAwsPeerDst(partner_dst);

                return true;
            }
        }

        return false;
    }

    public void setRespTimeout(int timeout) {
        mRspTimeout = timeout;
    }

    /**
     * Cancels both the Timer thread and its task and clears the fields. startRspTimer can call it
     * while already holding mUnfairTimerLocker because ReentrantLock is reentrant.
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
        }
        catch (Exception e) {
            gLogger.e(e);
        }
        finally {
            mUnfairTimerLocker.unlock();
        }
    }

    /**
     * Runs on the Timer thread when no expected response arrived within mRspTimeout.
     */
    class RspTimeoutTask extends TimerTask
    {
        @Override
        public void run()
        {
            gLogger.d(TAG, "RspTimeoutTask()");
            // The default is restored before locking, so the next stage starts with the default
            // timeout even if this task proves stale.
            setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
            try {
                if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    // A task that has been replaced by a newer startRspTimer call, or cleared by
                    // stopRspTimer, has nothing to do.
                    if (mTimeoutTaskForRspTimeout != this) {
                        return;
                    }
                    stopRspTimer();
                    // No stage is waiting, so only the scheduler is released.
                    if (mCurrentStage == null) {
                        mCurrentStage = null;
                        mAbstractHost.unlockScheduler("LorvevelANC");
                        return;
                    }
                    String stage_name = mCurrentStage.getSimpleName();

                    gLogger.d(TAG, stage_name + ": RspTimeoutTask");

                    // On a retry nothing else is done and the stage stays current.
                    if (mCurrentStage.doRetry()) {
                    } else {
                        // Unlike the packet path, a timeout without a retry always drops the
                        // queue. It reports onStopped if either stop flag is set and
                        // onResponseTimeout otherwise; isStopWhenFail is read before the stage
                        // reference is cleared.
                        renewStageQueue();
                        boolean stage_stop_when_fail = mCurrentStage.isStopWhenFail();
                        mCurrentStage = null;
                        mAbstractHost.unlockScheduler("LorvevelANC");

                        if ( stage_stop_when_fail || mIsMgrStopWhenFail ) {
                            gLogger.d(TAG, "doRetry() return false, stop");
                            gLogger.d(TAG, "gLorvevelAncListenerMgr.onStopped()");
                            gLorvevelAncListenerMgr.onStopped(stage_name);
                        } else {
                            gLogger.d(TAG, "gLorvevelAncListenerMgr.onResponseTimeout()");
                            gLorvevelAncListenerMgr.onResponseTimeout();
                        }

                    }
                }
            }
            catch (Exception e) {
                gLogger.e(e);
            }
            finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }

        }
    }

    /**
     * Each call cancels any previous timer and creates a new Timer and RspTimeoutTask, so at most
     * one timeout is pending. For example, after setRespTimeout(5000) the task fires 5000 ms later
     * unless stopRspTimer runs first.
     */
    public void startRspTimer()
    {
        gLogger.d(TAG, "startRspTimer()");
        try {
            if (mUnfairTimerLocker.tryLock() || mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                stopRspTimer();
                mTimerForRspTimeout = new Timer();
                mTimeoutTaskForRspTimeout = new RspTimeoutTask();
                // Timer will be cancelled in receiving RACE event.
                mTimerForRspTimeout.schedule(mTimeoutTaskForRspTimeout, mRspTimeout);

                gLogger.d(TAG, "Rsp Timer started with timeout(ms): " + mRspTimeout);
            }
        }
        catch (Exception e) {
            gLogger.e(e);
        }
        finally {
            mUnfairTimerLocker.unlock();
        }
    }

    /**
     * AGENT queues only the local stage and PARTNER only the relay stage. Any other role queues
     * both, local first.
     */
    public void getAdaptiveAncLogInfo(AgentPartnerEnum target_role) {
        if (target_role != AgentPartnerEnum.PARTNER) {
            mStagesQueue.offer(new AncStageGetAdaptiveAncLogInfo(this));
        }
        if (target_role != AgentPartnerEnum.AGENT) {
            mStagesQueue.offer(new AncStageGetAdaptiveAncLogInfoRelay(this));
        }
        startPollStageQueue();
    }

    /**
     * Queues ANC off, the local coefficient update, the relay update when is_tws is set, then ANC
     * on: four stages for TWS and three otherwise.
     */
    public void updateAncUserTriggerCoef(boolean is_tws, AncUserTriggerSettings info) {
        mStagesQueue.offer(new AncStageAncOff(this) );
        mStagesQueue.offer(new AncStageUpdateAncUserTriggerCoef(this, 0, true, info));
        if (is_tws) {
            mStagesQueue.offer(new AncStageUpdateAncUserTriggerCoefRelay(this, 0, true, info));
        }
        mStagesQueue.offer(new AncStageAncOn(this) );
        startPollStageQueue();
    }

    /**
     * Same off/update/on sequence as updateAncUserTriggerCoef, but the update stages are built
     * with false and no settings object.
     */
    public void updateAncUserTriggerResultAsFactory(boolean is_tws) {
        mStagesQueue.offer(new AncStageAncOff(this) );
        mStagesQueue.offer(new AncStageUpdateAncUserTriggerCoef(this, 0, false));
        if (is_tws) {
            mStagesQueue.offer(new AncStageUpdateAncUserTriggerCoefRelay(this, 0, false));
        }
        mStagesQueue.offer(new AncStageAncOn(this) );
        startPollStageQueue();
    }

    public void startAncUserTrigger(boolean is_continuous_mode, boolean is_left) {
        mStagesQueue.offer(new AncStageStartAncUserTrigger(this, is_continuous_mode, is_left));
        startPollStageQueue();
    }

    /**
     * Returns true only when the current stage reports the name AncStageStartAncUserTrigger; that
     * stage is then asked to stop through its flag rather than removed here.
     */
    public boolean stopAncUserTrigger() {
        boolean ret_value = false;
        if (mCurrentStage == null) {
            return ret_value;
        }

        if (mCurrentStage.getSimpleName() == "AncStageStartAncUserTrigger") {
            ((AncStageStartAncUserTrigger)mCurrentStage).setStopFlag();
            ret_value = true;
        }
        return ret_value;
    }

    /**
     * If the current stage has the given name, it is abandoned without any listener notification
     * and the next queued stage is started. An empty queue releases the scheduler instead.
     */
    public void popSpecificStageNContinue(String stage_name) {
        gLogger.d(TAG, "onHostPacketReceived");
        try {

            if (mCurrentStage == null) {
                return;
            }

            if (mCurrentStage.getSimpleName() == stage_name) {
                if ( !mUnfairFlowLocker.tryLock() ) {
                    if (!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                }
                stopRspTimer();

                mCurrentStage = mStagesQueue.poll();
                if (mCurrentStage != null) {
                    gLogger.d(TAG, "mCurrentStage = " + mCurrentStage.getSimpleName());
                    mCurrentStage.start();
                }
                else {
                    gLogger.d(TAG, "mCurrentStage == null");
                    mAbstractHost.unlockScheduler("LorvevelANC");
                }
            }
        }
        catch (Exception e) {
            gLogger.e(e);
        }
        finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Overloaded pair: this one sets the flag and the no-argument form reads it.
     */
    public void checkPartnerStatusBeforeAncUserTrigger(boolean is_to_check) {
        mIsCheckPartnerStatusBeforeAncUserTrigger = is_to_check;
    }

    public boolean checkPartnerStatusBeforeAncUserTrigger() {
        return mIsCheckPartnerStatusBeforeAncUserTrigger;
    }

    public int getPointCntToSkip() {
        return AncUserTriggerUtils.getPointCntToSkip();
    }

    /**
     * With the flag set, the ANC status is read first, so two stages run in that order.
     */
    public void getEarCanalCompensationStatus(boolean is_to_get_anc_status_first) {
        if (is_to_get_anc_status_first) {
            mStagesQueue.offer(new AncStageGetAncStatus(this));
        }
        mStagesQueue.offer(new AncStageGetEarCompensationStatus(this));
        startPollStageQueue();
    }

    /**
     * Starts ANC with the given filter through the filter-taking AncStageAncOn constructor.
     */
    public void setAncFilter(int filter_id) {
        mStagesQueue.offer(new AncStageAncOn(this, filter_id));
        startPollStageQueue();
    }

    /**
     * Each of the following request methods queues a single stage and then starts polling.
     */
    public void getEnvironmentDetectionInfo(){
        mStagesQueue.offer(new AncStageGetEnvironmentDetectionInfo(this));
        startPollStageQueue();
    }

    public void getEnvironmentDetectionStatus(){
        mStagesQueue.offer(new AncStageGetEnvironmentDetectionStatus(this));
        startPollStageQueue();
    }

    public void setEnvironmentDetectionStatus(boolean is_on){
        mStagesQueue.offer(new AncStageSetEnvironmentDetectionStatus(this, is_on));
        startPollStageQueue();
    }

    public void getUserUnawareStatus(){
        mStagesQueue.offer(new AncStageGetUserUnawareStatus(this));
        startPollStageQueue();
    }

    public void setUserUnawareStatus(boolean is_on){
        mStagesQueue.offer(new AncStageSetUserUnawareStatus(this, is_on));
        startPollStageQueue();
    }
}
