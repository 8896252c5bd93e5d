/*
 * Drives device log dumps as a queue of stages that run one at a time over an AbstractHost. Public
 * methods offer stages to mStagesQueue and call startPollStagetQueue, which starts the head stage
 * only when no stage is current. A stage sends through sendCommand, which arms a response timer.
 * Incoming packets reach mHostDataListener, which sends async dump data to the raw log or the
 * 2-Mic formatter, or hands a matching response to the current stage and then starts the next one.
 * RspTimeoutTask and the data listener share mCurrentStage and the queue under mUnfairFlowLocker,
 * and the host scheduler is unlocked with Key when the flow ends.
 */
package com.lorvevel.liblogdump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogdump.ancdump.StageAncDump;
import com.lorvevel.liblogdump.cpufilter.StageQueryCpuFilterInfo;
import com.lorvevel.liblogdump.cpufilter.StageSaveCpuFilter;
import com.lorvevel.liblogdump.cpufilter.StageSetCpuFilterInfo;
import com.lorvevel.liblogdump.minidump.StageGetBootReason;
import com.lorvevel.liblogdump.minidump.StageGetDumpAddress;
import com.lorvevel.liblogdump.minidump.StageQueryMinidumpStatus;
import com.lorvevel.liblogdump.minidump.StageQueryMinidumpStatus1562;
import com.lorvevel.liblogdump.minidump.StageSetMinidumpStatus;
import com.lorvevel.liblogdump.minidump.StageSetMinidumpStatus1562;
import com.lorvevel.liblogdump.offlinedump.DumpTypeEnum;
import com.lorvevel.liblogdump.offlinedump.StageGetDumpRegionInfo;
import com.lorvevel.liblogdump.offlinedump.StageGetExceptionLogAddress;
import com.lorvevel.liblogdump.offlinedump.StageQueryDumpLogAddress;
import com.lorvevel.liblogdump.offlinedump.StageQueryOfflinelogStatus;
import com.lorvevel.liblogdump.offlinedump.StageReset;
import com.lorvevel.liblogdump.offlinedump.StageReset1562;
import com.lorvevel.liblogdump.offlinedump.StageSetOfflinelogStatus;
import com.lorvevel.liblogdump.offlinedump.StageTriggerLogDump;
import com.lorvevel.liblogdump.onlinedump.StageContinueQueryModuleInfo;
import com.lorvevel.liblogdump.onlinedump.StageGetBuildInfo;
import com.lorvevel.liblogdump.onlinedump.StageOnlineDump;
import com.lorvevel.liblogdump.onlinedump.StageQueryModuleInfo;
import com.lorvevel.liblogdump.onlinedump.StageSetModuleInfo;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.liblogdump.stage.ILorvevelDumpStage;
import com.lorvevel.liblogdump.stage.StageAssert;
import com.lorvevel.liblogdump.stage.StageReadPage;
import com.lorvevel.liblogdump.twomicdump.AirDumpLogger;
import com.lorvevel.liblogdump.twomicdump.StageTwoMicDump;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LorvevelDumpMgr {

    private static final String TAG = "LorvevelDumpMgr";

    /**
     * Tag passed to unlockScheduler whenever the stage flow finishes, times out or is stopped
     * after a failure.
     */
    public static final String Key = "LorvevelDump";

    /**
     * Written by the 2-Mic formatter; created in startAirDump and stopped in stopAirDump.
     */
    private AirDumpLogger m2MicLogger;

    private byte[] systemConfig;
    private byte[] exceptionConfig;

    public byte[] getSystemConfig() {
        return systemConfig;
    }

    public void setSystemConfig(byte[] systemConfig) {
        this.systemConfig = systemConfig;
    }

    public byte[] getExceptionConfig() {
        return exceptionConfig;
    }

    public void setExceptionConfig(byte[] exceptionConfig) {
        this.exceptionConfig = exceptionConfig;
    }

    /**
     * Handle 2-Mic Response.
     */
    private void handle2MicResponse(byte[] packet){
        // The length field sits at packet offsets 2 and 3 and counts 2 bytes beyond the sample
        // data, which starts at offset 6; for example, len 36 gives 34 data bytes, and the packet
        // must hold at least 40 bytes or it is dropped.
        short len = Converter.bytesToShort(packet[3], packet[2]);
        int dataLength = len -2;
        if (dataLength < 0 || dataLength > packet.length - 6) {
            gLogger.d(TAG, "invalid 2-Mic packet length: " + len);
            return;
        }
        // Samples per line are chosen from the first packet whose data length fits, and each later
        // test overrides an earlier one: 34 bytes gives 17, and 72 bytes (divisible by 18 and 24)
        // gives 24. If none divides the length, mLineCount stays 0, no line is emitted and samples
        // collect in mSb until a later packet sets it.
        if (mLineCount == 0 ){
            if(dataLength % 17 == 0){
                mLineCount = 17;
            }

            if(dataLength % 18 == 0){
                mLineCount = 18;
            }

            if(dataLength % 24 == 0){
                mLineCount = 24;
            }
        }

        byte[] dest = new byte[dataLength];
        System.arraycopy(packet, 6, dest, 0, dataLength);
        int usCount = mSb.length() == 0 ? 0 : mSb.toString().split(" ").length;
        // Each pair of bytes is one 16-bit sample; an odd trailing byte is skipped by the i + 1
        // bound.
        for (int i=0; i + 1 < dest.length; i+= 2){
            short tmp = Converter.bytesToShort(dest[i+1], dest[i]);
            usCount++;

            mSb.append(tmp);
            mSb.append(' ');
            // mSb keeps its text from one packet to the next, and usCount starts from the samples
            // already held in it.
            if(mLineCount > 0 && usCount >= mLineCount){
                // A full line goes out as a type 2 LogEvent to the listeners and to the 2-Mic
                // logger, then the counter and buffer restart, so one packet can complete several
                // lines.
                LogEvent evt = new LogEvent();
                evt.logType = 2;
                evt.logStr = mSb.toString().trim()+"\n";
                gLorvevelDumpListenerMgr.notifyUpdateLog(evt.logStr);
                m2MicLogger.addEventToQueue(evt);
                usCount = 0;
                mSb.setLength(0);
            }
        }
    }

    String mBdAddr;
    AbstractHost mAbstractHost;


    LorvevelLogger gLogger = LorvevelLogger.getInstance();
    LorvevelDumpListenerMgr gLorvevelDumpListenerMgr = LorvevelDumpListenerMgr.getInstance();

    protected Queue<ILorvevelDumpStage> mStagesQueue = new ConcurrentLinkedQueue<ILorvevelDumpStage>();

    /**
     * Default response timeout in milliseconds; the stop-when-fail path also restores it.
     */
    private int TIMEOUT_RACE_CMD_NOT_RSP = 3000;

    /**
     * Delay used by each new response timer; changed through setRespTimeout.
     */
    private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;

    /**
     * At most one timer is pending: startRspTimer cancels the old one before scheduling, and both
     * a fire and a matched response cancel it and drop the reference.
     */
    private Timer mTimerForRspTimeout;

    /**
     * Set by startOnlineDump and cleared by stopOnlineDump; reported by isBusy.
     */
    private boolean mIsBusy = false;

    /**
     * Raw log sink for dump data; each start method that opens a logger replaces it, and the data
     * listener writes routed packets into whichever logger it holds.
     */
    public AirorhaLinkDbgLogRaw mLogDumpRaw;

    /**
     * Stage whose response is awaited; null means no flow is running, which lets
     * startPollStagetQueue start the next one.
     */
    private ILorvevelDumpStage mCurrentStage;

    /**
     * When set, a failed stage with no retries left ends the whole flow, just as a stage that
     * reports isStopWhenFail does.
     */
    private boolean mIsMgrStopWhenFail = false;

    private final int TIMEOUT_FLOW_LOCKER = 5000;
    private final int TIMEOUT_TIMER_LOCKER = 3000;

    /**
     * Serialises the response handler and the timeout task, so a late timeout and a response
     * cannot both advance the same stage.
     */
    ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    ReentrantLock mUnfairTimerLocker = new ReentrantLock();

    /**
     * Runs on the Timer thread when no expected response arrived within mRspTimeout.
     */
    class RspTimeoutTask extends  TimerTask{


        @Override
        public void run() {
            Log.d(TAG, "RspTimeoutTask()");
            try {
                // Takes the flow lock at once or waits up to TIMEOUT_FLOW_LOCKER (5000 ms); if the
                // lock is still held after that, this timeout is dropped.
                if(!mUnfairFlowLocker.tryLock()){
                    if(!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)){
                        return;
                    }
                }


                // The timer has already fired, so it is cancelled and its reference dropped first;
                // a later stopRspTimer then has nothing to cancel.
                stopRspTimer();
                if(mCurrentStage == null){
                    mCurrentStage = null;
                    mAbstractHost.unlockScheduler(Key);
                    return;
                }
                String stageName = mCurrentStage.getSimpleName();
                gLogger.d(TAG , stageName + ": RspTimeoutTask");
                // When doRetry returns true, the stage stays current and nothing else is done
                // here. Otherwise pending stages are discarded, the scheduler is released and
                // listeners learn which stage timed out; the name is read before mCurrentStage is
                // cleared.
                if (mCurrentStage.doRetry() == false) {
                    renewStageQueue();
                    mCurrentStage = null;
                    mAbstractHost.unlockScheduler(Key);
                    gLorvevelDumpListenerMgr.notifyResponseTimeout(stageName);
                }
            } catch (Exception e) {
                gLogger.e(e);
            } finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
        }
    };

    /**
     * Receives every host packet. It returns false when no stage is current or the packet does not
     * match that stage, and true in every other case, including when the lock cannot be taken.
     */
    private HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            gLogger.d(TAG, "onHostPacketReceived: " + Converter.byte2HexStr(packet));
            try {
                if(!mUnfairFlowLocker.tryLock()){
                    if(!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)){
                        return true;
                    }
                }

                // The race ID is read from offsets 4 and 5 and the type from offset 1.
                int raceId = Converter.bytesToU16(packet[5], packet[4]);
                int raceType = packet[1];

                // async events (type 93) carrying dump data are handled outside the stage flow
                boolean isFindPacket = false;
                // Type 93 events with these IDs return before the current stage or its timer is
                // touched; the same IDs with other types fall through to stage matching.
                switch (raceId){
                    case 3594:
                    case 3856:
                    case 3857:
                    case 7689:

                        if(raceType == 93){
                            mLogDumpRaw.addRawBytesToQueue(packet);
                            isFindPacket = true;
                        }
                        break;

                    case 3595:
                        if(raceType == 93){
                            handle2MicResponse(packet);
                            isFindPacket = true;
                        }

                        break;

                    default:
                        break;
                }

                if(isFindPacket == true){
                    return  true;
                }

                if(mCurrentStage == null)
                    return false;

                if (mCurrentStage != null) {
                    if(mCurrentStage.isExpectedResp(raceId, raceType, packet) == false){
                        gLogger.d(TAG , "not the expected race ID or Type");
                        return false;
                    }else{
                        // The timer is stopped before handleResp so that a slow handler cannot let
                        // the timeout fire for a stage that has already answered.
                        stopRspTimer();
                        mCurrentStage.handleResp(raceId, packet, raceType);
                        if (mCurrentStage.isRespStatusSuccess() ) {
                            gLogger.d(TAG , "is received.");

                            // responses to race ID 1027 are also written to the log
                            switch (raceId){
                                case 1027:
                                    mLogDumpRaw.addRawBytesToQueue(packet);
                                    break;

                                default:
                                    break;
                            }

                            gLorvevelDumpListenerMgr.notifyAppListenersSuccess(mCurrentStage.getSimpleName());
                        } else {
                            // On failure with retries left, the stage stays current and the queue
                            // does not advance.
                            if (mCurrentStage.doRetry()) {
                                return true;
                            } else {
                                // With no retries left, the flow ends only if the manager or the
                                // stage asks for it; otherwise the failure falls through and the
                                // next stage runs as it would after a success. Ending the flow
                                // restores the 3000 ms default timeout, drops queued stages and
                                // releases the scheduler.
                                if (mIsMgrStopWhenFail || mCurrentStage.isStopWhenFail()) {
                                    gLogger.d(TAG ,  "stop when fail");
                                    setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
                                    String stageName = mCurrentStage.getSimpleName();
                                    renewStageQueue();
                                    mCurrentStage = null;
                                    mAbstractHost.unlockScheduler(Key);
                                    gLogger.d( TAG,"gLorvevelDumpListenerMgr.onStopped()");
                                    gLorvevelDumpListenerMgr.onStopped(stageName);
                                    return true;
                                }
                            }
                        }

                        mCurrentStage = mStagesQueue.poll();
                        if(mCurrentStage != null){

                            // The next stage starts on the main thread after the lock is released.
                            // The runnable reads mCurrentStage when it runs, so a stage cleared
                            // meanwhile by a timeout or cancelCurrentStage is not started.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {
                                    ILorvevelDumpStage stage = mCurrentStage;
                                    if (stage != null) {
                                        stage.start();
                                    }
                                }
                            });

                            return true;
                        }

                        // The queue is empty, so the flow is finished and the scheduler is
                        // released.
                        gLogger.d(TAG, "mCurrentStage == null");
                        mAbstractHost.unlockScheduler(Key);
                    }
                }
            } catch (Exception e) {
                gLogger.e(e);
            } finally {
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

    private HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            // On reconnect, the stage that was current is started again.
            synchronized (mStagesQueue) {
                if (mCurrentStage != null) {
                    mCurrentStage.start();
                }
            }
        }

        @Override
        public void onHostDisconnected() {
            gLogger.d( TAG,"onHostDisconnected reopen flag: " + mAbstractHost.getReopenFlag());
            if(mCurrentStage == null){
                return;
            }

            // On disconnect, only a current stage whose response type is 92 is cancelled, followed
            // by a reopen when the host's reopen flag is set; other stages stay current.
            switch (mCurrentStage.getRespType()){

                case 92:
                    cancelCurrentStage();

                    if(mAbstractHost.getReopenFlag()){
                        mAbstractHost.reopen();
                    }

                    break;

            }

            // Reached only when a stage was current at the disconnect.
            gLorvevelDumpListenerMgr.notifyUpdateLogCount();
        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostInitialized() {
            // The H4 transport is selected as soon as the host is initialised.
            mAbstractHost.changeTransport(AbstractTransport.Type.H4);
        }

        @Override
        public void onHostError(int errorCode) {

        }
    };
    /**
     * Samples per 2-Mic line; 0 until handle2MicResponse picks 17, 18 or 24.
     */
    private int mLineCount = 0;
    private StringBuilder mSb = new StringBuilder();

    /**
     * Registers the host state and data listeners, and the given dump listener, under TAG before
     * any stage can run.
     */
    public LorvevelDumpMgr(String bdAddr, AbstractHost abstractHost,
                         LorvevelDumpListener lorvevelDumpListener, LinkParam linkParam, Context ctx) {
        mBdAddr = bdAddr;
        gLorvevelDumpListenerMgr.addListener(TAG, lorvevelDumpListener);
        mAbstractHost = abstractHost;
        mAbstractHost.addHostStateListener(TAG, mHostStateListener);
        mAbstractHost.addHostDataListener(TAG, mHostDataListener);
        mCtx = ctx;
        mLinkParam = linkParam;
    }

    /**
     * Same as the other constructor but adds no dump listener; callers add one through
     * addListener.
     */
    public LorvevelDumpMgr(String bdAddr, AbstractHost abstractHost, LinkParam linkParam ,Context ctx ){
        mBdAddr = bdAddr;
        mAbstractHost = abstractHost;
        mAbstractHost.addHostStateListener(TAG, mHostStateListener);
        mAbstractHost.addHostDataListener(TAG, mHostDataListener);
        mCtx = ctx;
        mLinkParam = linkParam;
    }

    public LinkParam getLinkParam() {
        return mLinkParam;
    }

    private LinkParam mLinkParam;
    public Context mCtx;



    /**
     * Removes the host listeners registered under TAG by the constructors.
     */
    public void destroy(){
        gLogger.e(TAG, "destroy()");
        // removeAllListener clears every listener in gLorvevelDumpListenerMgr, including those added
        // through addListener.
        mAbstractHost.removeHostStateListener(TAG);
        mAbstractHost.removeHostDataListener(TAG);
        gLorvevelDumpListenerMgr.removeAllListener();
    }

    public void addListener(String observerName, LorvevelDumpListener lorvevelDumpListener){
        gLorvevelDumpListenerMgr.addListener(observerName, lorvevelDumpListener);
    }
    public void removeListener(String observerName){
        gLorvevelDumpListenerMgr.removeListener(observerName);
    }

    /**
     * Send command.
     */
    public boolean sendCommand(RacePacket pkt){
        // The timer is armed before sending, so a response that arrives at once still finds a
        // timer for stopRspTimer to cancel.
        if(pkt.isNeedResp()){
            startRspTimer();
        }

        return mAbstractHost.send(pkt.getRaw());
    }

    /**
     * Drops stages not yet started; the current stage and its timer are left as they are.
     */
    public synchronized void renewStageQueue(){
        if(mStagesQueue == null)
            return;
        mStagesQueue.clear();
    }

    public AbstractHost getHost(){
        return mAbstractHost;
    }

    /**
     * Starts the head stage only when none is current; otherwise queued stages wait for the data
     * listener to advance the flow. Callers offer at least one stage beforehand, because the
     * polled stage is started directly.
     */
    public synchronized void startPollStagetQueue() {
        synchronized (mStagesQueue){
            if(mCurrentStage == null){
                mCurrentStage = mStagesQueue.poll();
                mCurrentStage.start();
            }
        }
    }

    public boolean isBusy() {
        return mIsBusy;
    }



    /***
     *  2-Mic dump
     ***/
    public void startAirDump(){
        m2MicLogger = new AirDumpLogger();
        // The log file name gets a timestamp in the form yyyyMMdd_HHmmss, so each session writes a
        // new file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
        m2MicLogger.startLogger("2MicDump","2MicDump" + "_" + timeStamp + ".log");

        // Pending stages are cleared so that the start command is next in line; payload byte 0 is
        // 1 to start and 0 in stopAirDump.
        renewStageQueue();
        DumpStage commit = new StageTwoMicDump(this);
        ((StageTwoMicDump)commit).payload[0] = 0x01;
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    public void stopAirDump(){
        renewStageQueue();
        DumpStage commit = new StageTwoMicDump(this);
        ((StageTwoMicDump)commit).payload[0] = 0x00;
        mStagesQueue.offer(commit);
        startPollStagetQueue();
        // Cancels any pending response timer, then closes the 2-Mic log.
        stopRspTimer();
        m2MicLogger.stop();
    }

    /***
     * anc
     * **/
    public void startAncDump(byte bitmap){
        // Opens a new raw logger with the ANC parser; routed type 93 events go into whichever
        // logger mLogDumpRaw holds.
        mLogDumpRaw = new AirorhaLinkDbgLogRaw("AncDump", "anc_dump");
        mLogDumpRaw.changeParser(mCtx, AbstractLogParser.Type.AncDump);
        mLogDumpRaw.startLogger();

        renewStageQueue();
        // Payload byte 1 is 1 here and 0 in stopAncDump; byte 2 carries the caller's bitmap.
        DumpStage commit = new StageAncDump(this);
        ((StageAncDump)commit).payload[0] = 0x0A;
        ((StageAncDump)commit).payload[1] = 0x01;
        ((StageAncDump)commit).payload[2] = bitmap;
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    public void stopAncDump(byte bitmap){
        renewStageQueue();
        DumpStage commit = new StageAncDump(this);
        ((StageAncDump)commit).payload[0] = 0x0A;
        ((StageAncDump)commit).payload[1] = 0x00;
        ((StageAncDump)commit).payload[2] = bitmap;
        mStagesQueue.offer(commit);
        startPollStagetQueue();
        // The logger is stopped right after the stop stage is queued, without waiting for its
        // response.
        mLogDumpRaw.stop();
    }

    /***
     * MiniDump
     ***/
    public void makeAssert(){
        // Pending stages are cleared, so the assert stage is the next one started.
        renewStageQueue();
        DumpStage commit = new StageAssert(this);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    public void getReason(){
        // Appended without clearing, so it runs after any stages already queued.
        DumpStage commit = new StageGetBootReason(this);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    public void triggerLogDump(){
        renewStageQueue();

        DumpStage commit = new StageTriggerLogDump(this);
        mStagesQueue.offer(commit);

        startPollStagetQueue();
    }

    public void getMimiDumpAddress(){
        DumpStage commit = new StageGetDumpAddress(this);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }


    public void renameLogFile(String currentFilename , String currentFolder){
        // Both helpers act on the logger opened by the latest start call.
        mLogDumpRaw.renameLogFileByLogHeader(currentFilename, currentFolder);
    }
    public String getNewLogFileName(){
        return mLogDumpRaw.getNewLogFileName();
    }

    public void startDump(int addr, int len , String filename , String currentFolder){
        // Only whole 256-byte pages are read: len 1000 gives 3 pages and the last 232 bytes are
        // skipped, and len under 256 returns before a logger is opened.
        int page256Num = len / 256;
        if(page256Num == 0){
            return;
        }
        mLogDumpRaw = new AirorhaLinkDbgLogRaw(currentFolder , filename);
        mLogDumpRaw.changeParser(mCtx, AbstractLogParser.Type.Mimidump);
        mLogDumpRaw.startLogger();
        readPage(addr, page256Num);
    }

    /**
     * Queues one read stage per page, each for the next 256-byte address; addr 0x1000 with 3 pages
     * reads 0x1000, 0x1100 and 0x1200. Bytes 2 to 5 of each payload hold the four bytes that
     * Converter.intToByteArray returns for the address.
     */
    public void readPage(int addr , int page256Num){
        // Pending stages are cleared first, so a new read replaces any unfinished one.
        renewStageQueue();

        for(int i=0; i< page256Num;i++){
            DumpStage commit = new StageReadPage(this);
            ((StageReadPage)commit).payload[0] = 0x00;
            ((StageReadPage)commit).payload[1] = 0x01;
            byte[] arr = Converter.intToByteArray(addr);
            ((StageReadPage)commit).payload[2] = arr[0];
            ((StageReadPage)commit).payload[3] = arr[1];
            ((StageReadPage)commit).payload[4] = arr[2];
            ((StageReadPage)commit).payload[5] = arr[3];
            mStagesQueue.offer(commit);

            addr += 256;
        }

        startPollStagetQueue();
    }


    public void stopDump() {
        if (mLogDumpRaw != null) {
            mLogDumpRaw.stop();
        }
    }

    /***
     * onlineDump
     ***/
    public void setModuleInfo(byte cpuID, int moduleID, byte liveSetting, byte deadSetting) {
        // moduleID is narrowed to a byte, so only its low 8 bits are sent; 300 becomes 44.
        DumpStage commit = new StageSetModuleInfo(this, cpuID, (byte) moduleID, liveSetting, deadSetting);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    public void getBuildInfo(String filename){
        DumpStage commit = new StageGetBuildInfo(this, filename);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    public void queryModuleInfo(){
        renewStageQueue();
        DumpStage commit = new StageQueryModuleInfo(this);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    /**
     * Only offered, not polled: it runs when the data listener advances the flow or another call
     * starts polling.
     */
    public void queryModuleInfoContinue(){
        DumpStage commit = new StageContinueQueryModuleInfo(this);
        mStagesQueue.offer(commit);
    }

    public void queryCpuFilterInfo(byte cpu){
        DumpStage commit = new StageQueryCpuFilterInfo(this, cpu);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    public void setCpuFilterInfo(byte cpu, byte liveSetting, byte saveSetting){
        DumpStage commit = new StageSetCpuFilterInfo(this, cpu, liveSetting, saveSetting);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }


    public void saveCpuFilter(){
        DumpStage commit = new StageSaveCpuFilter(this);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    /***
     * Offline dump
     * ***/
    public void queryOfflinelogStatus(){
        DumpStage commit = new StageQueryOfflinelogStatus(this);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    /**
     * A reset stage follows the set stage in the same flow, so the reset is sent once the set
     * response has been handled.
     */
    public void setOfflinelogStatus(byte payload){
        DumpStage commit = new StageSetOfflinelogStatus(this, payload);
        mStagesQueue.offer(commit);
        StageReset1562 commit_reset = new StageReset1562(this);
        mStagesQueue.offer(commit_reset);
        startPollStagetQueue();
    }


    public void queryMinidumpStatus1562(){
        DumpStage commit = new StageQueryMinidumpStatus1562(this);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }
    public void queryMinidumpStatus(){
        DumpStage commit = new StageQueryMinidumpStatus(this);
        mStagesQueue.offer(commit);
        startPollStagetQueue();
    }

    public void setMinidumpStatus1562(byte payload){
        // Same pattern as setOfflinelogStatus: the set stage, then StageReset1562.
        DumpStage commit = new StageSetMinidumpStatus1562(this, payload);
        mStagesQueue.offer(commit);
        StageReset1562 commit_reset = new StageReset1562(this);
        mStagesQueue.offer(commit_reset);
        startPollStagetQueue();
    }

    public void setMinidumpStatus(byte payload){
        // Uses StageReset rather than StageReset1562 after the set stage.
        DumpStage commit = new StageSetMinidumpStatus(this, payload);
        mStagesQueue.offer(commit);
        StageReset commit_reset = new StageReset(this);
        mStagesQueue.offer(commit_reset);
        startPollStagetQueue();
    }

    /***
     * Online Dump
     * ***/
    public void startOnlineDump(){
        // Queued without clearing; mIsBusy is set once the stage is queued, not when the device
        // answers.
        DumpStage stageOnlineDump = new StageOnlineDump(this);
        ((StageOnlineDump)stageOnlineDump).payload[0] = 0x01;
        mStagesQueue.offer(stageOnlineDump);
        startPollStagetQueue();
        mIsBusy = true;
    }

    public void stopOnlineDump(){
        // Pending stages are dropped so that the stop command is next in line.
        renewStageQueue();
        DumpStage commit = new StageOnlineDump(this);
        ((StageOnlineDump)commit).payload[0] = 0x00;
        mStagesQueue.offer(commit);
        startPollStagetQueue();
        mIsBusy = false;
    }

    public void startOnlineLogger(String currentFolder , String filename){
        mLogDumpRaw = new AirorhaLinkDbgLogRaw(currentFolder , filename);
        mLogDumpRaw.changeParser(mCtx, AbstractLogParser.Type.Onlinedump);
        mLogDumpRaw.startLogger();
    }

    public void stopOnlineLogger(){
        // Stops and then cancels the current raw logger; does nothing if no logger was ever
        // opened.
        if (mLogDumpRaw != null) {
            (mLogDumpRaw).stop();
            mLogDumpRaw.cancel();
        }
    }

    /***
     * Get Exception Dump Address
     * **/
    public void getExceptionLogAddress(){
        DumpStage stage = new StageGetExceptionLogAddress(this);
        mStagesQueue.offer(stage);
        startPollStagetQueue();
    }

    /***
     * Dump Log Address
     ***/
    public void queryDumpLogAddress(DumpTypeEnum offlineDump , int dumpRegionID){
        DumpStage stage = new StageQueryDumpLogAddress(this, offlineDump, dumpRegionID);
        mStagesQueue.offer(stage);
        startPollStagetQueue();
    }


    public void queryDumpRegion(DumpTypeEnum cpu){
        DumpStage stage = new StageGetDumpRegionInfo(this, cpu);
        mStagesQueue.offer(stage);
        startPollStagetQueue();
    }

    /**
     * Stops the current stage and drops all pending ones; mCurrentStage must be non-null, since
     * stop is called on it directly.
     */
    public void cancelCurrentStage() {
        mCurrentStage.stop();
        mStagesQueue.clear();
        mCurrentStage = null;
    }

    public void setMgrStopWhenFail(boolean isMgrStopWhenFail){
        mIsMgrStopWhenFail = isMgrStopWhenFail;
    }

    /**
     * Affects only timers started afterwards.
     */
    public void setRespTimeout(int timeout){
        mRspTimeout = timeout;
    }

    private void stopRspTimer() {
        // Uses the same monitor as startRspTimer, so a start and a stop cannot interleave on
        // mTimerForRspTimeout.
        synchronized (mStagesQueue) {
            if (mTimerForRspTimeout != null) {
                mTimerForRspTimeout.cancel();
                mTimerForRspTimeout = null;
            }
        }
    }

    public void startRspTimer() {
        synchronized (mStagesQueue) {
            stopRspTimer();
            // Each start creates a new Timer, so the timeout task runs on that timer's own thread
            // and has to take the flow lock.
            mTimerForRspTimeout = new Timer();
            mTimerForRspTimeout.schedule(new RspTimeoutTask(), mRspTimeout);
        }
    }


}
