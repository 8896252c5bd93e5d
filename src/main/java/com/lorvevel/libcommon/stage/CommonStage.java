/*
 * Base stage that turns a set of RacePackets into scheduled sends and tracks their replies. A
 * subclass fills mCmdPacketQueue (packets still to send) and mCmdPacketMap (every packet by key,
 * with its status) in genRacePackets. start then asks the host's TxScheduler to pull packets, and
 * each pull calls getData, which dequeues one packet and starts the manager's response timer when
 * that packet expects a reply. Replies reach handleResp, which filters them by race id and type,
 * reads the status and passes the packet to parsePayloadAndCheckCompeted. isCompleted,
 * isRetryUpToLimit and doRetry read the per-packet statuses in the map to decide whether the stage
 * is done, resends or gives up.
 */
package com.lorvevel.libcommon.stage;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.libcommon.LorvevelCommonListenerMgr;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Serves both as a stage driven by the common manager and as the data source the TxScheduler pulls
 * from through getData, getPriority and getLockerKey.
 */
public class CommonStage implements ILorvevelCommonStage, TxScheduler.ITxScheduledData {
    /**
     * The constructor replaces this with the runtime class's simple name, and subclasses that
     * assign it after super replace it again; getSimpleName returns it and the shown subclasses
     * use it as their map key.
     */
    protected String TAG = "LorvevelCommonStage";
    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public LorvevelCommonListenerMgr gLorvevelCommonListenerMgr = LorvevelCommonListenerMgr.getInstance();
    protected static byte[] gAncCalibrationResult;

    /**
     * Static, so one setting applies to every stage instance; prePoolCmdQueue uses it as the
     * number of send requests made at start when two or more packets are queued.
     */
    private static int PRE_POLL_SIZE = 4;
    /**
     * Milliseconds that pollCmdQueue sleeps before each send request; 0 skips the sleep.
     */
    private static int DELAY_POLL_TIME = 0;
    /**
     * Static, so these flags are shared by all stages.
     */
    protected static boolean gIsAncCalibrating = false;
    protected static boolean gIsAgentRight = false;

    private boolean mIsStopped = false;
    protected boolean mIsErrorOccurred = false;

    /**
     * handleResp resets this to false for each accepted reply and sets it true only when the final
     * status code is 0.
     */
    protected volatile boolean mIsRespSuccess;
    protected boolean mFlagStopWhenFail = false;
    /**
     * Limit for doRetry: with 2, the first and second calls retry and the third returns false.
     */
    protected int mMaxRetry = 2;
    protected int mRetryCount = 0;
    /**
     * Stays 0xFF until a reply is parsed; handleResp treats 0 as success.
     */
    protected byte mStatusCode = (byte) 0xFF;
    protected int mRaceId = 0;
    /**
     * A reply needs this response type together with mRaceId to pass handleResp and
     * isExpectedResp.
     */
    protected byte mRaceRespType = 91;
    /**
     * Packets not yet sent; getData removes one per scheduler pull, and stop and isRetryUpToLimit
     * clear it.
     */
    protected Queue<RacePacket> mCmdPacketQueue;
    /**
     * Every generated packet by key, in insertion order; the statuses here, not the queue, decide
     * completion and resends.
     */
    protected Map<String, RacePacket> mCmdPacketMap;
    /**
     * Queue size right after genRacePackets in start, reported as the total task count.
     */
    private int mInitQueueSize = 0;
    /**
     * Incremented once for each accepted reply whose status ends up 0.
     */
    private int mCompletedTaskCount = 0;
    protected LorvevelCommonMgr mCommonMgr;
    //for handle fail
    protected String mStrErrorReason = "Unknown";

    private boolean mIsWaitingResp = false;

    /**
     * When true, replies are unwrapped with RelayRespExtracter and matched on mRelayRaceId and
     * mRelayRaceRespType instead of the outer id and type.
     */
    protected boolean mIsRelay = false;
    protected int mRelayRaceId = 3329;
    protected byte mRelayRaceRespType = 93;

    /**
     * Pending packets go in a ConcurrentLinkedQueue; the LinkedHashMap keeps packets in generation
     * order for the status checks.
     */
    public CommonStage(LorvevelCommonMgr commonMgr) {
        mCommonMgr = commonMgr;
        mCmdPacketQueue = new ConcurrentLinkedQueue<>();
        mCmdPacketMap = new LinkedHashMap<>();
        mRaceRespType = 91;
        TAG = this.getClass().getSimpleName();
    }

    @Override
    public boolean isStopWhenFail() {
        return mFlagStopWhenFail;
    }

    public static int getPrePollSize() {
        return PRE_POLL_SIZE;
    }

    public static void setPrePollSize(int prePollSize) {
        PRE_POLL_SIZE = prePollSize;
    }

    public static int getDelayPollTime() {
        return DELAY_POLL_TIME;
    }

    public static void setDelayPollTime(int delayPollTime) {
        DELAY_POLL_TIME = delayPollTime;
    }

    /**
     * Builds a read request for the NV key whose id is given in the first two bytes of queryId.
     * The payload is those two bytes followed by the two bytes of the length 1000, and the request
     * type is 90. It also sets mRaceId and mRaceRespType, so from then on the stage accepts only
     * replies for this id.
     */
    protected RacePacket genReadNvKeyPacket(byte[] queryId) {
        mRaceId = 2560;
        mRaceRespType = 91;
        RacePacket cmd = new RacePacket((byte) 0, (byte) 90,
                mRaceId);
        byte[] queryLength = Converter.shortToBytes((short) 1000);
        byte[] payload = new byte[]{queryId[0], queryId[1], queryLength[0], queryLength[1]};
        cmd.setPayload(payload);
        return cmd;
    }

    /**
     *
     * @param queryId The query id is 16 bit KeyID for which Nvkey value is requested.
     */
    protected RacePacket genReadNvKeyPacketWithReturnNvID(byte[] queryId) {
        // Same payload as genReadNvKeyPacket, but sent under race id 2572.
        mRaceId = 2572;
        mRaceRespType = 91;
        RacePacket cmd = new RacePacket((byte) 0, (byte) 90,
                mRaceId);
        byte[] queryLength = Converter.shortToBytes((short) 1000);
        byte[] payload = new byte[]{queryId[0], queryId[1], queryLength[0], queryLength[1]};
        cmd.setPayload(payload);

        return cmd;
    }

    /**
     * Hook where subclasses fill mCmdPacketQueue and mCmdPacketMap; the base version adds nothing,
     * so start then has nothing to send.
     */
    protected void genRacePackets() {

    }

    /**
     * Both placeCmd overloads do nothing in this class.
     */
    protected void placeCmd(RacePacket cmd) {
    }

    protected void placeCmd(RacePacket cmd, String key) {
    }

    @Override
    public void start() {
        // Nothing in this class clears mIsStopped, so a stopped stage returns here before
        // generating packets.
        if (mIsStopped) {
            gLogger.d(TAG, "mIsStopped = true");
            return;
        }

        genRacePackets();
        // Taken after generation, so the total counts the packets produced by this call.
        mInitQueueSize = mCmdPacketQueue.size();
        gLogger.d(TAG, "mInitQueueSize: " + mInitQueueSize);
        prePoolCmdQueue();
    }

    @Override
    public void pollCmdQueue() {
        gLogger.d(TAG, " pollCmdQueue mCmdPacketQueue.size() = " + mCmdPacketQueue.size());

        if (mCmdPacketQueue.size() != 0) {
            // The sleep blocks the calling thread, which is the main thread when this runs from
            // the Runnable posted by doRetry.
            if (CommonStage.getDelayPollTime() > 0) {
                SystemClock.sleep(CommonStage.getDelayPollTime());
            }

            // Requests exactly one send; the scheduler then pulls the packet through getData.
            poolCmdToSend();
        }
    }

    @Override
    public void prePoolCmdQueue() {

        if (mCmdPacketQueue.size() != 0) {
            // Example: with three queued packets and the default pre-poll size of 4, four send
            // requests are made, and getData returns null to any pull that finds the queue empty.
            if (mCmdPacketQueue.size() >= 2) {
                gLogger.d(TAG, " PrePollSize = " + CommonStage.getPrePollSize());
                for (int i = 0; i < CommonStage.getPrePollSize(); i++) {
                    poolCmdToSend();
                }
            } else {
                poolCmdToSend();
            }
        }
    }

    /**
     * Hands this stage to the host's scheduler as the ITxScheduledData source.
     */
    private void poolCmdToSend() {
        mCommonMgr.getHost().sendToScheduler(this);
    }

    /**
     * Subclass hook that receives the reply, unwrapped in relay mode, with its status. handleResp
     * checks mStatusCode after this call, so an override that changes mStatusCode changes the
     * outcome.
     */
    protected void parsePayloadAndCheckCompeted(final int raceId, final byte[] packet, final byte status, int raceType) {
    }

    @Override
    public void handleResp(int raceId, byte[] packet, final int raceType) {
        gLogger.d(TAG, "Rx packet: " + Converter.byte2HexStr(packet));
        // Replies for other ids or types are dropped without touching any state.
        if(raceId != mRaceId || raceType != this.mRaceRespType) {
            return;
        }

        int packetStatusIndex = 6;
        mIsRespSuccess = false;

        // In relay mode the outer id and type only select the reply; the inner packet's type and
        // id must also match, and the status and payload come from the inner packet.
        if (mIsRelay) {
            byte[] relayRespPacket = RelayRespExtracter.extractRelayRespPacket(packet);
            int pairRaceType = RelayRespExtracter.extractRaceType(relayRespPacket);
            int pairRaceID = RelayRespExtracter.extractRaceId(relayRespPacket);
            if (pairRaceType != mRelayRaceRespType || pairRaceID != mRelayRaceId) {
                return;
            }
            mStatusCode = RelayRespExtracter.extractStatus(pairRaceID, relayRespPacket);
            parsePayloadAndCheckCompeted(pairRaceID, relayRespPacket, mStatusCode, pairRaceType);
        } else {
            // for race IDs 2304 and 2305 the status byte sits two bytes further
            if (raceId == 2304 || raceId == 2305) {
                mStatusCode = packet[packetStatusIndex + 2];
            } else {
                mStatusCode = packet[packetStatusIndex];
            }
            parsePayloadAndCheckCompeted(raceId, packet, mStatusCode, raceType);
        }

        // Example: CommonStageReadChipName sets mStatusCode to 1 for an empty name, so this takes
        // the failure branch and the completed count stays the same.
        if (mStatusCode == 0) {
            mIsRespSuccess = true;
            mCompletedTaskCount++;
        } else {
            mIsRespSuccess = false;
        }

        gLogger.d(TAG, "mStatusCode =" + mStatusCode);
        gLogger.d(TAG, "mIsRespSuccess =" + mIsRespSuccess);
    }

    @Override
    public boolean isCompleted() {
        // An empty map counts as completed.
        for (RacePacket cmd : mCmdPacketMap.values()) {
            if (cmd.getPacketStatusEnum() != PacketStatusEnum.Success) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return mCmdPacketQueue.isEmpty();
    }

    @Override
    public boolean isRetryUpToLimit() {
        // Rebuilds the queue from scratch: each packet still marked NotSend has its retry counter
        // increased and is queued again. It returns true at the first packet already at its retry
        // limit, which leaves later packets unqueued.
        mCmdPacketQueue.clear();
        for (RacePacket cmd : mCmdPacketMap.values()) {
            if (cmd.isRetryUpperLimit()) {
                gLogger.d(TAG, "retry reach upper limit: " + cmd.toHexString());
                return true;
            }
            if (cmd.getPacketStatusEnum() == PacketStatusEnum.NotSend) {
                cmd.increaseRetryCounter();
                mCmdPacketQueue.offer(cmd);
            }
        }

        return false;
    }

    @Override
    public byte getRespType() {
        return mRaceRespType;
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType, byte[] packet) {
        try {
            if (mIsRelay) {
                // Shorter packets are rejected before the relay extractor reads them.
                if (packet.length < 9) {
                    return false;
                }

                byte[] relayRespPacket = RelayRespExtracter.extractRelayRespPacket(packet);
                int pairRaceType = RelayRespExtracter.extractRaceType(relayRespPacket);
                int pairRaceID = RelayRespExtracter.extractRaceId(relayRespPacket);

                return pairRaceType == mRelayRaceRespType && pairRaceID == mRelayRaceId;
            } else {
                return raceType == mRaceRespType && raceId == mRaceId;
            }
        } catch (Exception e) {
            gLogger.e(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isRespStatusSuccess() {
        return mIsRespSuccess;
    }

    @Override
    public byte getStatus() {
        return mStatusCode;
    }

    @Override
    public void stop() {
        // Clearing drops any packets the scheduler has not yet pulled.
        if (mCmdPacketQueue != null) {
            mCmdPacketQueue.clear();
        }
        mIsStopped = true;
    }

    @Override
    public boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public int getTotalTaskCount() {
        return mInitQueueSize;
    }

    @Override
    public int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    @Override
    public boolean isErrorOccurred() {
        return mIsErrorOccurred;
    }

    @Override
    public String getErrorReason() {
        return mStrErrorReason;
    }

    @Override
    public String getSimpleName() {
        return this.TAG;
    }

    @Override
    public boolean doRetry() {
        boolean ret = false;

        // The count rises before the check, so with mMaxRetry 2 the first two calls return true
        // and later calls return false; nothing here resets the counter.
        mRetryCount++;
        if (mRetryCount <= mMaxRetry){
            // Packets are regenerated only when none remain queued; the shown subclasses store
            // them under the same map key, replacing the earlier entry.
            if(isCmdQueueEmpty()){
                genRacePackets();
            }

            gLogger.d(TAG,"start to retry");
            ret = true;

            Handler handler = new Handler(Looper.getMainLooper());
            // poll again on the main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    CommonStage.this.pollCmdQueue();
                }
            });

        }
        return ret;
    }

    @Override
    public boolean isWaitingResp() {
        return this.mIsWaitingResp;
    }

    @Override
    public byte[] getData() {
        gLogger.d(TAG, "getData()");
        // Each pull consumes one packet.
        RacePacket cmd = mCmdPacketQueue.poll();

        if (cmd != null) {
            // Only packets that expect a reply set the waiting flag and start the manager's
            // response timer.
            if (cmd.isNeedResp()) {
                mIsWaitingResp = true;
                mCommonMgr.startRspTimer();
            }
            return cmd.getRaw();
        } else {
            gLogger.d(TAG, "getData(): cmd is null");
            return null;
        }
    }

    @Override
    public TxSchedulePriority getPriority() {
        return mTxSchedulePriority;
    }

    @Override
    public String getLockerKey() {
        return "LorvevelCommon";
    }

    /**
     * Priority reported to the scheduler; subclasses can assign another.
     */
    protected TxSchedulePriority mTxSchedulePriority = TxSchedulePriority.High;
}
