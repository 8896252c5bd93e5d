/*
 * Runs request stages one at a time over a host link. Each public request method enqueues a stage
 * and calls startPollStageQueue, which starts the head of the queue if nothing is running. Host
 * packets arrive in mHostDataListener, which matches them to the current stage, cancels the
 * response timer and lets the stage handle the reply. It then retries, stops the flow, or starts
 * the next stage. RspTimeoutTask makes the same retry-or-stop choice when no reply comes, and
 * every thread that touches mCurrentStage and the queue does so under mUnfairFlowLocker.
 */
package com.lorvevel.libcommon;

import com.lorvevel.libcommon.stage.CommonStageGetAvaDst;
import com.lorvevel.libcommon.stage.CommonStageGetDeviceType;
import com.lorvevel.libcommon.stage.CommonStageReadChipName;
import com.lorvevel.libcommon.stage.ILorvevelCommonStage;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs queued stages one at a time, each waiting for its matching response or a timeout. The
 * scheduler lock named "LorvevelCommon" is released whenever the flow ends.
 */
public class LorvevelCommonMgr {
    private static final String TAG = "LorvevelCommonMgr";
    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    LorvevelCommonListenerMgr gLorvevelCommonListenerMgr = LorvevelCommonListenerMgr.getInstance();
    AbstractHost mAbstractHost;

    /**
     * A concurrent queue, so the request methods can offer stages without holding the flow lock
     * while the host or timer thread polls it.
     */
    protected Queue<ILorvevelCommonStage> mStagesQueue = new ConcurrentLinkedQueue<ILorvevelCommonStage>();
    /**
     * The stage being run; null means idle. It is set from a queue poll and cleared on stop, on
     * final timeout and on host initialization.
     */
    private ILorvevelCommonStage mCurrentStage;
    private Timer mTimerForRspTimeout;
    private TimerTask mTimeoutTaskForRspTimeout;
    /**
     * Delay in milliseconds before RspTimeoutTask fires; the default is 1000. A new value only
     * applies to the next startRspTimer call.
     */
    private int TIMEOUT_RACE_CMD_NOT_RSP = 1000;
    /**
     * Manager-wide switch: when true, a failed or timed-out stage ends the whole flow even if the
     * stage's own isStopWhenFail is false.
     */
    private boolean mIsMgrStopWhenFail = false;
    /**
     * Extra wait after an immediate tryLock fails; if both attempts fail, the guarded block is
     * skipped rather than blocking forever.
     */
    private final int TIMEOUT_FLOW_LOCKER = 5000;
    private final int TIMEOUT_TIMER_LOCKER = 3000;
    ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    /**
     * Guards the Timer fields. It is reentrant, which lets startRspTimer call stopRspTimer while
     * already holding it.
     */
    ReentrantLock mUnfairTimerLocker = new ReentrantLock();
    private LinkParam mLinkParam;
    private HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(final byte[] hostData) {
            gLogger.d(TAG, "onHostPacketReceived");
            try {
                // Try at once, then wait up to 5000 ms. The finally block unlocks only if this
                // thread actually got the lock.
                if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {

                    // The response pattern is built from header bytes 5 and 4 through
                    // Converter.bytesToU16 and is later compared by the stage.
                    int respPattern = Converter.bytesToU16(hostData[5], hostData[4]);
                    // The byte is sign-extended, so ids range from -128 to 127; for example, 0xF0
                    // arrives as -16.
                    int respId = hostData[1];

                    // Returning false signals that the packet was not matched to a waiting stage.
                    if (mCurrentStage == null) {
                        gLogger.d(TAG, "mCurrentStage == null");
                        return false;
                    }

                    if (mCurrentStage.isWaitingResp() == false) {
                        gLogger.d(TAG, "mIsWaitingResp == false");
                        return false;
                    }
                    gLogger.d(TAG, "packet: " + Converter.byte2HexStr(hostData));

                    if (mCurrentStage.isExpectedResp(respPattern, respId, hostData) == false) {
                        gLogger.d(TAG, "not the expected race ID or Type");
                        return false;
                    }
                    // The timer is stopped before handling, so the timeout task cannot also act on
                    // a stage that has already been answered.
                    stopRspTimer();
                    mCurrentStage.handleResp(respPattern, hostData, respId);
                    if (mCurrentStage.isRespStatusSuccess()) {
                        // notify success to listener
                        gLorvevelCommonListenerMgr.notifyAppListenersSuccess(mCurrentStage.getSimpleName());
                    }
                    else {
                        // A retrying stage stays current and has resent itself, so the queue is
                        // not advanced.
                        if (mCurrentStage.doRetry()) {
                            return true;
                        }

                        // Either the manager flag or the stage's own flag stops the flow. The
                        // stage name is kept before mCurrentStage is nulled, queued stages are
                        // dropped and the scheduler lock is released.
                        if (mIsMgrStopWhenFail || mCurrentStage.isStopWhenFail()) {
                            // print log
                            gLogger.d(TAG, "stop when fail");
                            // keep the stage name for the listener
                            String stageName = mCurrentStage.getSimpleName();
                            // clean the stages
                            mCurrentStage = null;
                            renewStageQueue();
                            // call the listener:: OnStopped
                            gLorvevelCommonListenerMgr.onStopped(stageName);
                            // unlock!!!
                            mAbstractHost.unlockScheduler("LorvevelCommon");

                            return true;
                        }
                    }

                    // This is reached on success and on a failure that is not set to stop, so a
                    // plain failure still moves on to the next queued stage.
                    mCurrentStage = mStagesQueue.poll();

                    if (mCurrentStage != null) {
                        gLogger.d(TAG, "mCurrentStage = " + mCurrentStage.getSimpleName());
                        mCurrentStage.start();
                    } else {
                        // With the queue empty the flow is finished, so the scheduler lock taken
                        // for it is released.
                        gLogger.d(TAG, "mCurrentStage == null");

                        // unlock!!!
                        mAbstractHost.unlockScheduler("LorvevelCommon");
                    }
                }
            } catch (Exception e) {
                gLogger.e(e);
            }finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
            return true;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData result) {
        }
    };

    private HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostDisconnected() {
            gLogger.d(TAG, "onHostDisconnected reopen flag: " + mAbstractHost.getReopenFlag());
            // A pending timeout is cancelled on disconnect, so it cannot fire against a dropped
            // link. Stage state stays until onHostInitialized clears it.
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
            // After (re)initialization the transport is switched to H4, and any stages left from
            // before are discarded so none of them start on the new link.
            mAbstractHost.changeTransport(AbstractTransport.Type.H4);
            try {
                if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    mStagesQueue.clear();
                    mCurrentStage = null;
                }
            } catch (Exception e) {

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

    String mBdAddr;

    /**
     * Registers the app listener and both host listeners under the name "LorvevelCommonMgr". The
     * other constructor registers only the host listeners.
     */
    public LorvevelCommonMgr(final String bdAddr, final AbstractHost abstractHost, final LorvevelCommonListener listener, LinkParam linkParam) {
        // Both host listeners are registered under the same name that destroy later uses to remove
        // them.
        mBdAddr = bdAddr;
        gLorvevelCommonListenerMgr.addListener("LorvevelCommonMgr", listener);
        mAbstractHost = abstractHost;
        mAbstractHost.addHostStateListener("LorvevelCommonMgr", mHostStateListener);
        mAbstractHost.addHostDataListener("LorvevelCommonMgr", mHostDataListener);
        mLinkParam = linkParam;
    }

    public LorvevelCommonMgr(final String bdAddr, final AbstractHost abstractHost, LinkParam linkParam) {
        mBdAddr = bdAddr;
        mAbstractHost = abstractHost;
        mAbstractHost.addHostStateListener("LorvevelCommonMgr", mHostStateListener);
        mAbstractHost.addHostDataListener("LorvevelCommonMgr", mHostDataListener);
        mLinkParam = linkParam;
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    /**
     * Stops the timer, releases the scheduler lock, unregisters the host listeners and calls
     * clearListener on the shared listener manager obtained from getInstance.
     */
    public void destroy() {
        gLogger.e(TAG, "destroy()");
        stopRspTimer();

        if (mAbstractHost != null) {
            mAbstractHost.unlockScheduler("LorvevelCommon");
            mAbstractHost.removeHostStateListener("LorvevelCommonMgr");
            mAbstractHost.removeHostDataListener("LorvevelCommonMgr");
        }
        gLorvevelCommonListenerMgr.clearListener();
    }

    public void addListener(final String observerName, LorvevelCommonListener listener) {
        gLorvevelCommonListenerMgr.addListener(observerName, listener);
    }

    public void removeListener(final String observerName) {
        gLorvevelCommonListenerMgr.removeListener(observerName);
    }

    public AbstractHost getHost() {
        return mAbstractHost;
    }

    public void setMgrStopWhenFail(boolean isStopWhenFail) {
        mIsMgrStopWhenFail = isStopWhenFail;
    }

    /**
     * If a stage is already running, the new one waits in the queue until a response or timeout
     * advances the flow.
     */
    public void readChipName() {
        gLogger.d(TAG, "readChipName()");
        mStagesQueue.offer(new CommonStageReadChipName(this));
        startPollStageQueue();
    }

    public void getDeviceType() {
        gLogger.d(TAG, "getDeviceType()");
        mStagesQueue.offer(new CommonStageGetDeviceType(this));
        startPollStageQueue();
    }

    public void getAvailableDstID() {
        gLogger.d(TAG, "getAvailableDstID()");
        mStagesQueue.offer(new CommonStageGetAvaDst(this));
        startPollStageQueue();
    }

    /**
     * Drops every queued stage but leaves mCurrentStage alone; callers null it themselves.
     */
    public synchronized void renewStageQueue() {
        if (mStagesQueue != null) {
            mStagesQueue.clear();
        }
    }

    /**
     * Starts the queue head under the flow lock only when mCurrentStage is null; if a stage is
     * running, the call only logs its name.
     */
    public synchronized void startPollStageQueue() {
        gLogger.d(TAG, "startPollStageQueue");
        try {
            if(mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)){
                if (mCurrentStage != null) {
                    gLogger.d(TAG, "mCurrentStage is " + mCurrentStage.getSimpleName());
                } else {
                    mCurrentStage = mStagesQueue.poll();
                    mCurrentStage.start();
                }
            }
        } catch (Exception e) {
            gLogger.e(e);
        }finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    public void setRespTimeout(int timeout) {
        TIMEOUT_RACE_CMD_NOT_RSP = timeout;
    }

    /**
     * Cancels both the Timer and its task and nulls them, so a task that is already running fails
     * its identity check and exits.
     */
    public void stopRspTimer() {
        try{
            if(mUnfairTimerLocker.tryLock()||mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)){
                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                }
                if (mTimeoutTaskForRspTimeout != null) {
                    mTimeoutTaskForRspTimeout.cancel();
                    mTimeoutTaskForRspTimeout = null;
                }
            }
        }catch (Exception e){
            gLogger.e(e);
        }finally {
            mUnfairTimerLocker.unlock();
        }
    }

    /**
     * Each call cancels the previous timer and creates a new Timer with a fresh task. With the
     * default value, the task fires 1000 ms later unless stopRspTimer or another startRspTimer
     * comes first.
     */
    public void startRspTimer() {
        try{
            if(mUnfairTimerLocker.tryLock()||mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)){
                stopRspTimer();
                mTimerForRspTimeout = new Timer();
                mTimeoutTaskForRspTimeout = new RspTimeoutTask();
                mTimerForRspTimeout.schedule(mTimeoutTaskForRspTimeout, TIMEOUT_RACE_CMD_NOT_RSP);
            }
        }catch (Exception e){
            gLogger.e(e);
        }finally {
            mUnfairTimerLocker.unlock();
        }
    }

    /**
     * Runs on the Timer's own thread, so it takes the flow lock before it touches the stage state
     * shared with the data listener.
     */
    class RspTimeoutTask extends TimerTask {
        @Override
        public void run() {
            gLogger.d(TAG, "RspTimeoutTask()");
            setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
            try{
                if(mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)){
                    // The field no longer points at this task once a newer timer has replaced it
                    // or the timer has been stopped, so a stale run exits without side effects.
                    if (mTimeoutTaskForRspTimeout != this) {
                        return;
                    }
                    stopRspTimer();
                    // With no stage in progress there is nothing to retry or report; the scheduler
                    // lock is just released.
                    if (mCurrentStage == null) {
                        // unlock
                        mAbstractHost.unlockScheduler("LorvevelCommon");
                        return;
                    }
                    String stageName = mCurrentStage.getSimpleName();

                    //print log
                    gLogger.d(TAG, stageName+": RspTimeoutTask");
                    //common stage or feature stage doRetry()
                    if (mCurrentStage.doRetry()) {
                        return;
                    }
                    // clean the stages
                    renewStageQueue();
                    // The stop flag is read before mCurrentStage is nulled, because the stage is
                    // needed for the decision below.
                    boolean isStageStopWhenFail = mCurrentStage.isStopWhenFail();
                    mCurrentStage = null;
                    // unlock
                    mAbstractHost.unlockScheduler("LorvevelCommon");

                    // A stop-on-fail setting reports onStopped with the stage name; otherwise
                    // listeners get a plain response timeout, and in both cases the queue is
                    // already empty.
                    if (isStageStopWhenFail || mIsMgrStopWhenFail) {
                        //call the listener:: OnStopped
                        gLogger.d(TAG, "doRetry() return false, stop");
                        gLogger.d(TAG, "gLorvevelCommonListenerMgr.onStopped()");
                        gLorvevelCommonListenerMgr.onStopped(stageName);
                    }
                    else {
                        //call the listener:: onResponseTimeout()
                        gLogger.d(TAG, "gLorvevelCommonListenerMgr.onResponseTimeout()");
                        gLorvevelCommonListenerMgr.onResponseTimeout();
                    }

                }
            }catch (Exception e){
                gLogger.e(e);
            }finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
        }
    }
}
