/*
 * Base stage that sends ANC RACE command packets through the host's TX scheduler and evaluates the
 * replies. start() calls genRacePackets, where a subclass fills mCmdPacketQueue and mCmdPacketMap.
 * It then records the queue size as the task total and asks the scheduler to pull data; each pull
 * calls getData, which removes one packet and starts the response timer. handleResp filters
 * replies by race id and type (or by the inner relay header), extracts the status, and lets the
 * subclass mark packet states. isCompleted, isRetryUpToLimit and doRetry then work from those
 * states. The static fields are shared by every stage.
 */
package com.lorvevel.libanc.stage;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvevel.libanc.LorvevelAncListenerMgr;
import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AncStage implements ILorvevelAncStage, TxScheduler.ITxScheduledData {
    /**
     * Static, so this result and the two flags below are shared by every stage instance and
     * subclass.
     */
    protected static byte[] gAncCalibrationResult;
    /**
     * Static, so setPrePollSize and setDelayPollTime change the behaviour of all stages at once.
     */
    private static int PRE_POLL_SIZE = 4;
    private static int DELAY_POLL_TIME = 0;

    protected static boolean gIsAncCalibrating = false;
    protected static boolean gIsAgentRight = false;
    /**
     * Volatile so that a read from another thread sees the latest write by handleResp or a
     * subclass.
     */
    protected volatile boolean mIsRespSuccess;

    /**
     * The constructor replaces this with the simple class name. Subclasses use TAG as the key of
     * their packet in mCmdPacketMap.
     */
    protected String TAG = "LorvevelAncStage" + 1568;

    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public LorvevelAncListenerMgr gLorvevelAncListenerMgr = LorvevelAncListenerMgr.getInstance();
    private boolean mIsStopped = false;
    protected LorvevelAncMgr mMmiMgr;
    protected boolean mIsErrorOccurred = false;
    protected boolean mFlagStopWhenFail = false;
    protected int mMaxRetry = 0;
    protected int mRetryCount = 0;
    /**
     * Stays -1 until the first matching response sets it.
     */
    protected byte mStatusCode = -1;
    protected int mRaceId = 0;
    /**
     * The expected response type; subclass constructors and genReadNvKeyPacket overwrite it.
     */
    protected byte mRaceRespType = (byte) 0x5B;

    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;
    protected String mStrErrorReason = "Unknown";
    protected TxSchedulePriority mTxSchedulePriority = TxSchedulePriority.High;
    private boolean mIsWaitingResp = false;
    protected boolean mIsCustomizedStage = false;

    // Relay settings
    protected boolean mIsRelay = false;
    /**
     * The inner race id and type a relayed reply must carry. They are checked only when mIsRelay
     * is true.
     */
    protected int mRelayRaceId = 0x0D01;
    protected byte mRelayRaceRespType = 0x5D;

    /**
     * Packets not yet handed to the scheduler. getData removes them one at a time, while
     * mCmdPacketMap keeps every packet so its status can still be tracked.
     */
    protected Queue<RacePacket> mCmdPacketQueue;
    /**
     * Insertion order is kept, so isCompleted and isRetryUpToLimit walk packets in the order they
     * were generated. Putting the same key again replaces the earlier packet.
     */
    protected Map<String, RacePacket> mCmdPacketMap;

    public AncStage(LorvevelAncMgr mmi) {
        mMmiMgr = mmi;
        mCmdPacketQueue = new ConcurrentLinkedQueue<>();
        mCmdPacketMap = new LinkedHashMap<>();
        mRaceRespType = (byte) 0x5B;
        TAG = this.getClass().getSimpleName();
    }

    @Override
    public boolean isCustomizedStage() {
        return mIsCustomizedStage;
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
     * As a side effect, this sets mRaceId to 0x0A00 and the response type to 0x5B, so handleResp
     * will then accept only that reply. The payload is keyId[0], keyId[1] and the two bytes
     * Converter produces from 1000, so keyId must hold at least two bytes. The packet is returned,
     * not queued.
     */
    protected RacePacket genReadNvKeyPacket(byte[] keyId) {
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
        RacePacket cmd = new RacePacket((byte) 0x00, (byte) 0x5A, mRaceId);
        byte[] keyLen = Converter.shortToBytes((short) 1000);
        byte[] payload = new byte[]{keyId[0], keyId[1], keyLen[0], keyLen[1]};
        cmd.setPayload(payload);
        return cmd;
    }

    /**
     * Empty hooks that subclasses override to fill the queue and map.
     */
    protected void genRacePackets() {
    }

    protected void placeCmd(RacePacket cmd) {
    }

    protected void placeCmd(RacePacket cmd, String tag) {
    }

    @Override
    public void start() {
        // A stage that has been stopped cannot be started again; it logs and returns.
        if (mIsStopped) {
            gLogger.d(TAG, "mIsStopped = true");
            return;
        }

        genRacePackets();
        // Taken after generation and before anything is sent; getTotalTaskCount reports this
        // value.
        mInitQueueSize = mCmdPacketQueue.size();
        gLogger.d(TAG, "mInitQueueSize: " + mInitQueueSize);
        prePoolCmdQueue();
    }

    @Override
    public void pollCmdQueue() {
        gLogger.d(TAG, " pollCmdQueue mCmdPacketQueue.size() = " + mCmdPacketQueue.size());

        if (mCmdPacketQueue.size() != 0) {
            // When doRetry posts this call, it runs on the main looper thread, so the sleep holds
            // that thread for DELAY_POLL_TIME ms.
            if (DELAY_POLL_TIME > 0) {
                SystemClock.sleep(DELAY_POLL_TIME);
            }
            poolCmdToSend();
        }
    }

    @Override
    public void prePoolCmdQueue() {
        if (mCmdPacketQueue.size() != 0) {
            // With two or more packets, exactly PRE_POLL_SIZE requests are made whatever the queue
            // size. With the default 4 and 10 queued packets, 4 go out now and the rest wait for
            // pollCmdQueue. With 3 packets, the fourth getData finds the queue empty and returns
            // null. A single packet gets one request.
            if (mCmdPacketQueue.size() >= 2) {
                gLogger.d(TAG, " PrePollSize = " + PRE_POLL_SIZE);
                for (int i = 0; i < PRE_POLL_SIZE; i++) {
                    poolCmdToSend();
                }
            } else {
                poolCmdToSend();
            }
        }
    }

    /**
     * Each call asks the host scheduler to call getData on this stage later, and each getData
     * sends at most one packet.
     */
    private void poolCmdToSend() {
        gLogger.d(TAG, "pollCmdQueue: sendToScheduler");
        mMmiMgr.getHost().sendToScheduler(this);
    }

    protected void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
    }

    @Override
    public void handleResp(int raceId, byte[] packet, int raceType) {
        gLogger.d(TAG, "Rx packet: " + Converter.byte2HexStr(packet));

        // Replies for any other command or type are ignored and leave the status and success flags
        // unchanged.
        if ((raceId != mRaceId) || (raceType != mRaceRespType)) {
            return;
        }
        // In a direct reply the status byte sits at offset 6.
        int idxOfDataStart = 6;
        mIsRespSuccess = false;

        byte[] rawData;
        int raceType2;
        int raceId2;
        // For relayed replies, the inner packet is extracted and must match the relay id and type
        // before its status is read.
        if (mIsRelay) {
            rawData = RelayRespExtracter.extractRelayRespPacket(packet);
            raceType2 = RelayRespExtracter.extractRaceType(rawData);
            raceId2 = RelayRespExtracter.extractRaceId(rawData);

            if (raceType2 != mRelayRaceRespType || raceId2 != mRelayRaceId) {
                return;
            }

            mStatusCode = RelayRespExtracter.extractStatus(raceId2, rawData);
        } else {
            rawData = packet;
            raceType2 = raceType;
            raceId2 = raceId;
            // These responses carry the status two bytes further in
            if (raceId2 == 0x0900 || raceId2 == 0x0901) {
                // For example, for id 0x0900 the status is read from packet[8] instead of
                // packet[6].
                mStatusCode = packet[idxOfDataStart + 2];
            } else {
                mStatusCode = packet[idxOfDataStart];
            }
        }
        // The subclass runs before success is counted and may overwrite mStatusCode. Success is
        // then decided only from mStatusCode, so a subclass that sets it to 0 makes the reply
        // count as successful.
        parsePayloadAndCheckCompeted(raceId2, rawData, mStatusCode, raceType2);

        if (mStatusCode == 0x00) {
            mIsRespSuccess = true;
            // Counts successful replies, not distinct packets, so a packet that succeeds twice
            // adds 2.
            mCompletedTaskCount++;
        } else {
            mIsRespSuccess = false;
        }
        gLogger.d(TAG, "mStatusCode =" + mStatusCode);
        gLogger.d(TAG, "mIsRespSuccess =" + mIsRespSuccess);
    }

    @Override
    public boolean isCompleted() {
        // An empty map returns true, because there is no packet left to fail the check.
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
        // Rebuilds the queue from the map. The first packet at its retry limit returns true at
        // once, leaving the queue partly refilled. Packets in the NotSend state get their retry
        // counter raised and are queued again; packets in any other state are not.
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
    public boolean isExpectedResp(int raceId, int raceType, byte[] rawData) {
        try {
            if (mIsRelay) {
                // Relayed frames shorter than 9 bytes are rejected before extraction, and any
                // exception during extraction also yields false.
                if (rawData.length < 9) return false;
                rawData = RelayRespExtracter.extractRelayRespPacket(rawData);
                int raceType2 = RelayRespExtracter.extractRaceType(rawData);
                int raceId2 = RelayRespExtracter.extractRaceId(rawData);
                return (raceType2 == mRelayRaceRespType && raceId2 == mRelayRaceId);
            }
            // Direct replies are matched on the outer id and type only.
            return (raceType == mRaceRespType && raceId == mRaceId);
        } catch (Exception e) {
            gLogger.e(e);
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
        if (mCmdPacketQueue != null) {
            mCmdPacketQueue.clear();
        }
        // Only the queue is cleared; mCmdPacketMap and the counters keep their values.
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
        return TAG;
    }

    @Override
    public boolean doRetry() {
        // mRetryCount grows across calls and is never reset here. With the default mMaxRetry of 0,
        // the first call raises it to 1, which is above 0, so no retry happens.
        boolean ret = false;
        mRetryCount++;
        if (mRetryCount <= mMaxRetry) {
            // Packets are regenerated only when the queue is empty. Subclasses put under the same
            // TAG key, which replaces the map entry and offers a new packet to the queue.
            if (isCmdQueueEmpty()) {
                genRacePackets();
            }

            gLogger.d(TAG, "start to retry");

            ret = true;
            // The poll is posted to the main looper, so doRetry returns true before anything has
            // been sent.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                public void run() {
                    pollCmdQueue();
                }
            });
        }

        return ret;
    }

    @Override
    public boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    /**
     * Wraps the command for relay to the peer. If no peer destination is known, a Dst with Type 6
     * and Id -1 is used instead.
     */
    protected RacePacket createWrappedRelayPacket(RacePacket cmd) {
        RacePacket ret;
        if (mMmiMgr.getAwsPeerDst() != null) {
            ret = new RaceCmdRelayPass(mMmiMgr.getAwsPeerDst(), cmd);
        } else {
            Dst tmpDst = new Dst();
            tmpDst.Type = 6;
            tmpDst.Id = -1;

            ret = new RaceCmdRelayPass(tmpDst, cmd);
        }
        return ret;
    }

    @Override
    public byte[] getData() {
        gLogger.d(TAG, "getData()");

        // poll returns null on an empty queue, and then getData returns null to the scheduler.
        RacePacket cmd = mCmdPacketQueue.poll();

        if (cmd != null) {
            // Only packets that expect a reply set the waiting flag and start the manager's
            // response timer.
            if (cmd.isNeedResp()) {
                mIsWaitingResp = true;
                mMmiMgr.startRspTimer();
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

    /**
     * Returns a fixed key for all instances of this class.
     */
    @Override
    public String getLockerKey() {
        return "LorvevelANC";
    }
}
