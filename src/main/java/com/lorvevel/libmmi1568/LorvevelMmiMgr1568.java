/*
 * Runs a queue of command stages for one device over an AbstractHost, one stage at a time. Public
 * request methods enqueue a stage and start polling. The host data listener matches incoming
 * packets to the current stage, reports the outcome through the listener manager, and either
 * starts the next stage or releases the host scheduler when the queue is empty. Before stage
 * matching, the same listener consumes share-mode and status notifications and records the AWS
 * peer from link-status reports. A one-shot response timer triggers a retry, a stop or a timeout
 * report when no matching packet arrives. Packet handling, polling, host initialisation and the
 * timeout task each hold the flow lock while they change the current stage.
 */
package com.lorvevel.libmmi1568;

import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1568.stage.ILorvevelMmiStage;
import com.lorvevel.libmmi1568.stage.MmiStageGetAutoPowerOffStatus;
import com.lorvevel.libmmi1568.stage.MmiStageGetInearEnableStatus;
import com.lorvevel.libmmi1568.stage.MmiStageGetLeAudioState;
import com.lorvevel.libmmi1568.stage.MmiStageGetShareMode;
import com.lorvevel.libmmi1568.stage.MmiStageGetSidetoneLevel;
import com.lorvevel.libmmi1568.stage.MmiStageGetTouchEnableStatus;
import com.lorvevel.libmmi1568.stage.MmiStageReadAncNv;
import com.lorvevel.libmmi1568.stage.MmiStageSetAutoPowerOffStatus;
import com.lorvevel.libmmi1568.stage.MmiStageSetInearEnableStatus;
import com.lorvevel.libmmi1568.stage.MmiStageSetLeAudioState;
import com.lorvevel.libmmi1568.stage.MmiStageSetShareMode;
import com.lorvevel.libmmi1568.stage.MmiStageSetSidetoneLevel;
import com.lorvevel.libmmi1568.stage.MmiStageSetTouchEnableStatus;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LorvevelMmiMgr1568 implements LorvevelMgrInterface {
    private static final String TAG = "AirohaMmiMgr1568";

    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    LorvevelMmiListenerMgr gLorvevelMmiListenerMgr = LorvevelMmiListenerMgr.getInstance();

    /**
     * Pending stages in FIFO order. It is a concurrent queue because the request methods offer to
     * it without holding the flow lock, while the packet handler and timeout task poll or clear
     * it.
     */
    protected Queue<ILorvevelMmiStage> mStagesQueue = new ConcurrentLinkedQueue<ILorvevelMmiStage>();

    /**
     * Default response timeout in ms. It is public and not final, so it gives mRspTimeout its
     * starting value and is the value both failure paths reset it to.
     */
    public static int TIMEOUT_RACE_CMD_NOT_RSP = 2000;
    private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;
    /**
     * When true, any stage whose failure outlasts its retries stops the whole queue, as if the
     * stage itself were stop-when-fail.
     */
    private boolean mIsMgrStopWhenFail = false;
    /**
     * Stage whose response is awaited. Null means idle, and startPollStageQueue only starts a new
     * stage in that case.
     */
    private ILorvevelMmiStage mCurrentStage = null;
    private Timer mTimerForRspTimeout;
    private TimerTask mTimeoutTaskForRspTimeout;

    private final int TIMEOUT_FLOW_LOCKER = 5000;
    /**
     * Guards the hand-off from queue to current stage. Each holder first tries an immediate
     * tryLock, then waits up to TIMEOUT_FLOW_LOCKER ms; if both fail, its work is skipped rather
     * than blocking.
     */
    ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    private final int TIMEOUT_TIMER_LOCKER = 3000;
    /**
     * Guards creation and cancellation of the timer and its task. It is reentrant, so
     * startRspTimer can call stopRspTimer while holding it.
     */
    ReentrantLock mUnfairTimerLocker = new ReentrantLock();

    private HostDataListener mHostDataListener=new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            gLogger.d(TAG, "onHostPacketReceived");
            try {
                if(!mUnfairFlowLocker.tryLock()) {
                    if(!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                }
                // The ID is built from bytes 4 and 5 and the type from byte 1. The type byte is
                // sign-extended to int, so a type above 0x7F becomes negative.
                int raceId = Converter.bytesToU16(packet[5], packet[4]);
                int raceType = packet[1];

                if(isDeviceShareModeNotify(raceId, packet, raceType)) {
                    return true;
                }
                if(checkNotifyFromDevice(raceId, packet, raceType)) {
                    return true;
                }
                // The result is ignored, so a link-status report can still complete a stage that
                // waits for it.
                checkTwsLinkStatusChangeReport(raceId, packet, raceType);

                if( mCurrentStage == null ) {
                    gLogger.d(TAG, "mCurrentStage == null");
                    return false;
                }
                if( mCurrentStage.isWaitingResp() == false ) {
                    gLogger.d(TAG, "mIsWaitingResp == false");
                    return false;
                }

                gLogger.d(TAG, "packet: " + Converter.byte2HexStr(packet));
                if(!mCurrentStage.isExpectedResp(raceId, raceType, packet)) {
                    gLogger.d(TAG, "not the expected race ID or Type");
                    return false;
                }
                // Stopped before handling so the timeout task cannot fire while the response is
                // processed.
                stopRspTimer();

                mCurrentStage.handleResp(raceId, packet, raceType);
                // On success the app listeners receive the stage's simple name and the queue
                // advances below.
                if( mCurrentStage.isRespStatusSuccess() ) {
                    gLorvevelMmiListenerMgr.notifyAppListenersSuccess(mCurrentStage.getSimpleName());
                }
                else {
                    // A true retry leaves the stage current and returns without advancing the
                    // queue.
                    if(mCurrentStage.doRetry()) {
                        return true;
                    }
                    // Without either stop flag, a failed stage is treated like a finished one and
                    // the next queued stage starts.
                    if( mIsMgrStopWhenFail ||
                            mCurrentStage.isStopWhenFail() ) {
                        gLogger.d(TAG, "stop when fail");

                        String stageName;
                        // On the stop path the default timeout is restored, pending stages are
                        // dropped, the current stage is cleared and the scheduler is released
                        // before onStopped, so the manager is idle when listeners hear of the
                        // stop.
                        setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
                        stageName = mCurrentStage.getSimpleName();
                        renewStageQueue();
                        mCurrentStage.isCustomizedStage();

                        mCurrentStage = null;

                        mAbstractHost.unlockScheduler("AirohaMMI1568");

                        gLogger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                        gLorvevelMmiListenerMgr.onStopped(stageName);
                        return true;
                    }
                }

                // Advance: start the next queued stage, or release the host scheduler when the
                // queue is empty.
                mCurrentStage = mStagesQueue.poll();
                if( mCurrentStage != null ) {
                    gLogger.d(TAG, "mCurrentStage = " + mCurrentStage.getSimpleName());
                    mCurrentStage.start();
                }
                else {
                    gLogger.d(TAG, "mCurrentStage == null");
                    mAbstractHost.unlockScheduler("AirohaMMI1568");
                }
            }
            catch(Exception e) {
                gLogger.e(e);
            }
            finally {
                // Checked because the lock is not held when acquisition timed out or an exception
                // came before it.
                if(mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }

            return true;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {

        }
    };

    private HostStateListener mHostStateListener=new HostStateListener() {
        @Override
        public void onHostInitialized() {
            // Switches the transport to H4, then resets the queue and current stage so nothing
            // queued before initialisation resumes. If the flow lock is not won within 5 s, the
            // reset is skipped.
            mAbstractHost.changeTransport(AbstractTransport.Type.H4);
            try {
                if(mUnfairFlowLocker.tryLock() ||
                        mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    mStagesQueue.clear();
                    mCurrentStage = null;
                }
            }
            catch(Exception e) {
                gLogger.e(e);
            }
            finally {
                if(mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
        }

        @Override
        public void onHostConnected() {

        }

        @Override
        public void onHostDisconnected() {
            gLogger.d(TAG, "onHostDisconnected reopen flag: " + mAbstractHost.getReopenFlag());
            // No response can arrive on a dropped link, so the pending timeout is cancelled before
            // any reopen.
            stopRspTimer();
            if( mAbstractHost.getReopenFlag() ) {
                mAbstractHost.reopen();
            }
        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostError(int type) {

        }
    };

    /**
     * Recognises a share-mode notification: type 0x5A, ID 0x0901, and a 16-bit value from bytes 6
     * and 7 equal to 12. Once recognised it returns true whatever the status byte, so such a
     * packet never reaches stage matching.
     */
    private boolean isDeviceShareModeNotify(int raceId, byte[] packet, int raceType) {
        if( raceType != 0x5A ) {
            return false;
        }
        if( raceId != 0x0901 ) {
            return false;
        }
        if( packet.length < 9 ) {
            return false;
        }
        if( Converter.bytesToShort(packet[7], packet[6]) != 12 ) {
            return false;
        }

        gLogger.d(TAG, "isDeviceShareModeNotify");
        // the state is only reported when the status byte is 0 (success)
        if( packet[8] != 0 ) {
            return true;
        }
        byte state = packet[9];
        gLorvevelMmiListenerMgr.notifyShareModeState(state);

        return true;
    }

    /**
     * Consumes a type-92 packet with ID 11394. Bytes 6 and 7 form a little-endian module ID; for
     * example, 0x03 0x00 gives module 3, reported as device status 203 with byte 8 as its value.
     * Module 6 instead reports a sidetone level built from bytes 9 and 10.
     */
    private boolean checkNotifyFromDevice(int raceId, byte[] packet, int raceType) {
        if(packet.length < 9) {
            return false;
        }
        if(packet[1] != 92) {
            return false;
        }
        if( raceId != 11394 ) {
            return false;
        }

        gLogger.d(TAG, "Get app common notify for status update from device.");
        gLogger.d(TAG, "notify packet = " + Converter.byte2HexStr(packet));

        int module_id = ((packet[7] & 0xFF) << 8) + (packet[6] & 0xFF);
        // module 6 carries the sidetone level
        if( module_id == 6 ) {
            gLorvevelMmiListenerMgr.notifySidetoneLevel(Converter.bytesToShort(packet[10], packet[9]));
            return true;
        }

        gLogger.d(TAG, "notifyUpdateDeviceStatus: module id = " + module_id + ", status code = " + packet[8]);
        gLorvevelMmiListenerMgr.notifyUpdateDeviceStatus(200 + module_id, packet[8]);

        return true;
    }

    /**
     * Link parameters given at construction; this class only returns them through getLinkParam.
     */
    private LinkParam mLinkParam;

    String mBdAddr;
    AbstractHost mAbstractHost;

    /**
     * AWS peer from the last link-status report; a report listing no type-0x05 entry sets it to
     * null.
     */
    private Dst mAwsPeerDst;

    /**
     * Host listeners are keyed "LorvevelMmiMgr1568" and removed with the same key in destroy(). The
     * scheduler key "LorvevelMMI1568" is a separate string, and every unlockScheduler call uses it.
     */
    public LorvevelMmiMgr1568(String bdaddr, AbstractHost host, LinkParam linkParam)
    {
        mBdAddr = bdaddr;
        mAbstractHost = host;
        mAbstractHost.addHostStateListener("AirohaMmiMgr1568", mHostStateListener);
        mAbstractHost.addHostDataListener("AirohaMmiMgr1568", mHostDataListener);
        mLinkParam = linkParam;
    }

    /**
     * Same host registration as the three-argument constructor, plus the given app listener added
     * to the listener manager under the same key used for the host listeners.
     */
    public LorvevelMmiMgr1568(String bdaddr, AbstractHost host, LorvevelMmiListener1568 listener, LinkParam linkParam)
    {
        mBdAddr = bdaddr;
        gLorvevelMmiListenerMgr.addListener("AirohaMmiMgr1568", listener);

        mAbstractHost = host;
        mAbstractHost.addHostStateListener("AirohaMmiMgr1568", mHostStateListener);
        mAbstractHost.addHostDataListener("AirohaMmiMgr1568", mHostDataListener);
        mLinkParam = linkParam;
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    /**
     * Cancels the timer, releases the host scheduler and detaches both host listeners, then clears
     * the listener manager's app listeners. The stage queue and current stage are left as they
     * are, and exceptions are logged, not thrown.
     */
    public void destroy(){
        gLogger.e(TAG, "destroy()");
        try {
            stopRspTimer();
            if(mAbstractHost != null) {
                mAbstractHost.unlockScheduler("AirohaMMI1568");
                mAbstractHost.removeHostStateListener("AirohaMmiMgr1568");
                mAbstractHost.removeHostDataListener("AirohaMmiMgr1568");
            }
            gLorvevelMmiListenerMgr.clearListener();
        }
        catch(Exception e) {
            gLogger.e(e);
        }
    }

    public void addListener(String appname, LorvevelMmiListener1568 listener) {
        gLorvevelMmiListenerMgr.addListener(appname, listener);
    }

    public void removeListener(String appname) {
        gLorvevelMmiListenerMgr.removeListener(appname);
    }

    public void setMgrStopWhenFail(boolean isStop)
    {
        mIsMgrStopWhenFail = isStop;
    }

    public void setAwsPeerDst(Dst dst)
    {
        mAwsPeerDst = dst;
    }

    public Dst getAwsPeerDst()
    {
        return mAwsPeerDst;
    }

    /**
     * Drops pending stages only. The current stage keeps running and nothing is reported.
     */
    public void renewStageQueue()
    {
        if(mStagesQueue != null) {
            mStagesQueue.clear();
        }
    }

    public AbstractHost getHost()
    {
        return mAbstractHost;
    }

    /**
     * Starts the head of the queue only when no stage is current; otherwise the new stage waits
     * until the packet handler advances. Synchronized against concurrent callers, and it holds the
     * flow lock against the packet handler, timeout task and host initialisation.
     */
    public synchronized void startPollStageQueue()
    {
        gLogger.d(TAG, "startPollStageQueue");

        try {
            if(mUnfairFlowLocker.tryLock() ||
                    mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if( mCurrentStage != null ) {
                    gLogger.d(TAG, "mCurrentStage is " + mCurrentStage.getSimpleName());
                }
                else {
                    mCurrentStage = mStagesQueue.poll();
                    mCurrentStage.start();
                }
            }
        }
        catch(Exception e) {
            gLogger.e(e);
        }
        finally {
            if(mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Handles a type 0x5B or 0x5D report with ID 0x0D00 by reading (type, id) byte pairs from byte
     * 6 while a full pair fits. A 9-byte packet yields one pair and ignores byte 8, while a
     * 10-byte packet yields two. The first pair of type 0x05 becomes the AWS peer; if there is
     * none, the peer is cleared to null.
     */
    private boolean checkTwsLinkStatusChangeReport(int raceId, byte[] packet, int raceType) {
        if( raceType != 0x5B && raceType != 0x5D ) {
            return false;
        }

        if( raceId != 0x0D00 ) {
            return false;
        }

        List<Dst> actived_slave_list = new ArrayList<Dst>();
        for( int i = 6; i < packet.length-1; i+=2 ) {
            // (type, id) pairs follow from byte 6 on
            Dst dst = new Dst();
            dst.Type = packet[i];
            dst.Id = packet[i+1];
            actived_slave_list.add(dst);
        }

        Dst partner = null;
        for(Dst dst : actived_slave_list) {
            if( dst.Type == 0x05 ) {
                // AWS_PEER
                partner = dst;
                break;
            }
        }

        if( partner == null ) {
            gLogger.d(TAG, "partner not existing");
        }
        else {
            gLogger.d(TAG, "partner found");
        }

        setAwsPeerDst(partner);
        return true;
    }

    /**
     * Response timeout handling
     */
    class RspTimeoutTask extends TimerTask {
        /**
         * Runs on the Timer's thread when no matching response arrived within mRspTimeout. It
         * resets the timeout to the default before taking the flow lock, and gives up silently if
         * that lock is not won within 5 s.
         */
        public void run() {
            gLogger.d(TAG, "RspTimeoutTask()");
            setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
            try {
                if(!mUnfairFlowLocker.tryLock()) {
                    if(!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                }
                // The timer has already fired, so it is cancelled and its reference is dropped. A
                // later stopRspTimer then only cancels the task.
                if(mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                }
                mTimerForRspTimeout = null;
                // With no current stage there is nothing to retry, but the scheduler is still
                // released.
                if( mCurrentStage == null ) {
                    mCurrentStage = null;
                    mAbstractHost.unlockScheduler("AirohaMMI1568");
                    return;
                }
                String stageName = mCurrentStage.getSimpleName();
                gLogger.d(TAG, stageName + ": RspTimeoutTask");

                // If doRetry returns true, the stage stays current and nothing else happens here.
                // Otherwise the queue is cleared and the scheduler released in every case; the two
                // flags only choose between onStopped with the stage name and onResponseTimeout.
                if( mCurrentStage.doRetry() == false ) {
                    renewStageQueue();
                    boolean isStageStopWhenFail = mCurrentStage.isStopWhenFail();
                    mCurrentStage = null;
                    mAbstractHost.unlockScheduler("AirohaMMI1568");

                    if( isStageStopWhenFail == true || mIsMgrStopWhenFail == true ) {
                        gLogger.d(TAG, "doRetry() return false, stop");
                        gLogger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                        gLorvevelMmiListenerMgr.onStopped(stageName);
                    }
                    else {
                        gLogger.d(TAG, "gLorvevelMmiListenerMgr.onResponseTimeout()");
                        gLorvevelMmiListenerMgr.onResponseTimeout();
                    }
                }
            }
            catch(Exception e) {
                gLogger.e(e);
            }
            finally {
                if(mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
        }
    }

    /**
     * Affects only the next startRspTimer; a timer already running keeps its delay.
     */
    public void setRespTimeout(int timeout) {
        mRspTimeout = timeout;
    }

    /**
     * Cancels and nulls both the Timer and its task, so a task that has not started yet will not
     * run, and a second call finds nothing to cancel.
     */
    public void stopRspTimer()
    {
        gLogger.d(TAG, "stopRspTimer()");
        try {
            if(mUnfairTimerLocker.tryLock() ||
                    mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                if(mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                }
                if( mTimeoutTaskForRspTimeout != null ) {
                    mTimeoutTaskForRspTimeout.cancel();
                    mTimeoutTaskForRspTimeout = null;
                }
            }
        }
        catch(Exception e) {
            gLogger.e(e);
        }
        finally {
            mUnfairTimerLocker.unlock();
        }
    }

    /**
     * Replaces any running timer with a new Timer and RspTimeoutTask scheduled once after
     * mRspTimeout ms, 2000 by default.
     */
    public void startRspTimer() {
        gLogger.d(TAG, "startRspTimer()");
        try {
            if(mUnfairTimerLocker.tryLock() ||
                    mUnfairTimerLocker.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                stopRspTimer();
                mTimerForRspTimeout = new Timer();
                mTimeoutTaskForRspTimeout = new RspTimeoutTask();
                mTimerForRspTimeout.schedule(mTimeoutTaskForRspTimeout, mRspTimeout);
                gLogger.d(TAG, "Rsp Timer started with timeout(ms): " + mRspTimeout);
            }
        }
        catch(Exception e) {
            gLogger.e(e);
        }
        finally {
            mUnfairTimerLocker.unlock();
        }
    }

    /**
     * Each request method enqueues one stage and tries to start polling. Requests made while a
     * stage runs are executed in order after it.
     */
    public void setShareMode(byte state) {
        mStagesQueue.offer(new MmiStageSetShareMode(this , state));
        startPollStageQueue();
    }

    public void getShareModeState() {
        mStagesQueue.offer(new MmiStageGetShareMode(this));
        startPollStageQueue();
    }

    public void getAutoPlayPauseStatus(){
        mStagesQueue.offer(new MmiStageGetInearEnableStatus(this));
        startPollStageQueue();
    }

    public void setAutoPlayPauseStatus(boolean enable){
        mStagesQueue.offer(new MmiStageSetInearEnableStatus(this ,enable));
        startPollStageQueue();
    }

    public void getAutoPowerOffStatus(){
        mStagesQueue.offer(new MmiStageGetAutoPowerOffStatus(this));
        startPollStageQueue();
    }

    public void setAutoPowerOffStatus(boolean enable, int auto_off_timer){
        mStagesQueue.offer(new MmiStageSetAutoPowerOffStatus(this ,enable , auto_off_timer));
        startPollStageQueue();
    }

    public void getTouchStatus(){
        mStagesQueue.offer(new MmiStageGetTouchEnableStatus(this));
        startPollStageQueue();
    }

    public void setTouchStatus(boolean on_off){
        mStagesQueue.offer(new MmiStageSetTouchEnableStatus(this, on_off));
        startPollStageQueue();
    }

    public void getLeAudioState(){
        mStagesQueue.offer(new MmiStageGetLeAudioState(this));
        startPollStageQueue();
    }

    public void setLeAudioState(boolean on_off){
        mStagesQueue.offer(new MmiStageSetLeAudioState(this, on_off));
        startPollStageQueue();
    }

    public void getAncData(){
        mStagesQueue.offer(new MmiStageReadAncNv(this));
        startPollStageQueue();
    }

    public void getSidetoneLevel(){
        mStagesQueue.offer(new MmiStageGetSidetoneLevel(this));
        startPollStageQueue();
    }

    public void setSidetoneLevel(short level){
        mStagesQueue.offer(new MmiStageSetSidetoneLevel(this, level));
        startPollStageQueue();
    }
}
