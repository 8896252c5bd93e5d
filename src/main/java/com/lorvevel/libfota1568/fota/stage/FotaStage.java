package com.lorvevel.libfota1568.fota.stage;

import android.os.SystemClock;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the 1568 FOTA stages. A stage fills its queue in genRacePackets, hands itself to the
 * host scheduler for each packet, and judges each reply in parsePayloadAndCheckCompeted; a packet
 * counts as answered once it is marked with setIsRespStatusSuccess. Relay stages send a 0x0D01
 * wrapper and are judged on the packet inside the reply.
 */
public class FotaStage implements ILorvevelFotaStage, TxScheduler.ITxScheduledData {
    protected String TAG = "LorvevelFotaStage";
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * Firmware content in 4 KB pieces keyed by the hex of their address, in address order; one
     * table for a single device and one per side for a TWS pair.
     */
    public static HashMap<String, PARTITION_DATA> gSingleDeviceDiffPartitions = new LinkedHashMap<>();
    public static HashMap<String, PARTITION_DATA> gTwsLeftDeviceDiffPartitions = new LinkedHashMap<>();
    public static HashMap<String, PARTITION_DATA> gTwsRightDeviceDiffPartitions = new LinkedHashMap<>();
    public static int gTotalEraseCmdCount = 0;
    public static int gRealEraseCmdCount = 0;
    public static int gTotalWriteCmdCount = 0;
    public static int gRealWriteCmdCount = 0;
    public static int gTotalRelayWriteCmdCount = 0;
    public static int gRealRelayWriteCmdCount = 0;
    public static int gPageCountOfWriteCmd = 1;
    /** Bytes of flash covered by one erase-status query. */
    protected static int mIntExtPartLen = 512 * 1024;

    private static int PRE_POLL_SIZE = 4;
    private static int DELAY_POLL_TIME = 0;

    protected LorvevelRaceOtaMgr mOtaMgr;
    protected Queue<RacePacket> mCmdPacketQueue;
    protected Map<String, RacePacket> mCmdPacketMap;
    protected int mRaceId = 0;
    protected byte mRaceRespType = 0x5B;
    protected int mRspTimeoutMs = 5000;
    protected volatile boolean mIsRespSuccess = false;
    protected boolean mIsErrorOccurred = false;
    protected LorvevelFotaErrorEnum mErrorCode = LorvevelFotaErrorEnum.SUCCESS;
    protected SKIP_TYPE mSkipType = SKIP_TYPE.None;
    protected byte mStatusCode = (byte) 0xFF;
    protected boolean mIsRelay = false;
    protected int mRelayRaceId = 0;
    protected byte mRelayRaceRespType = 0x5B;
    protected TxSchedulePriority mTxSchedulePriority = TxSchedulePriority.High;

    private final Map<SKIP_TYPE, LinkedList<FotaStage>> mStagesForSkip = new HashMap<>();
    private volatile boolean mIsStopped = false;
    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;
    private int mWaitingRespCount = 0;

    public FotaStage(LorvevelRaceOtaMgr otaMgr) {
        mOtaMgr = otaMgr;
        mCmdPacketQueue = new ConcurrentLinkedQueue<>();
        mCmdPacketMap = new LinkedHashMap<>();
        TAG = this.getClass().getSimpleName();
    }

    public static int getPrePollSize() {
        return PRE_POLL_SIZE;
    }

    public static void setPrePollSize(int prePollSize) {
        PRE_POLL_SIZE = prePollSize;
    }

    public static void setDelayPollTime(int delayPollTime) {
        DELAY_POLL_TIME = delayPollTime;
    }

    public static void setExtReadPartLen(int len) {
        mIntExtPartLen = len;
    }

    public void genRacePackets() {
    }

    /**
     * Judges one reply; the default takes a zero status as the answer to the stage's only packet.
     * @return false when the reply is not taken
     */
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        if (status != 0) {
            return false;
        }
        for (RacePacket cmd : mCmdPacketMap.values()) {
            if (!cmd.isRespStatusSuccess()) {
                cmd.setIsRespStatusSuccess();
                return true;
            }
        }
        return false;
    }

    /** Relay stages wrap each command for the partner; others send it as it is. */
    protected RacePacket createWrappedRelayPacket(RacePacket cmd) {
        return cmd;
    }

    public void addStageForPartialSkip(SKIP_TYPE skipType, FotaStage stage) {
        LinkedList<FotaStage> list = mStagesForSkip.get(skipType);
        if (list == null) {
            list = new LinkedList<>();
            mStagesForSkip.put(skipType, list);
        }
        list.add(stage);
    }

    @Override
    public LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE skipType) {
        return mStagesForSkip.get(skipType);
    }

    @Override
    public void start() {
        if (mIsStopped) {
            gLogger.d(TAG, "mIsStopped = true");
            return;
        }
        genRacePackets();
        mInitQueueSize = mCmdPacketQueue.size();
        gLogger.d(TAG, "mInitQueueSize: " + mInitQueueSize);
        prePoolCmdQueue();
    }

    @Override
    public void stop() {
        mCmdPacketQueue.clear();
        mIsStopped = true;
    }

    @Override
    public boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType) {
        return raceId == mRaceId && raceType == mRaceRespType;
    }

    @Override
    public boolean handleResp(int raceId, byte[] packet, int raceType) {
        gLogger.d(TAG, "Rx packet: " + Converter.byte2HexStr(packet));
        boolean taken;
        byte status;
        if (mIsRelay) {
            if (packet.length < 8 + 7) {
                return false;
            }
            byte[] inner = Arrays.copyOfRange(packet, 8, packet.length);
            int innerType = inner[1];
            int innerId = Converter.bytesToU16(inner[5], inner[4]);
            if (innerId != mRelayRaceId || innerType != mRelayRaceRespType) {
                return false;
            }
            status = inner[6];
            taken = parsePayloadAndCheckCompeted(innerId, inner, status, innerType);
        } else {
            status = packet[6];
            taken = parsePayloadAndCheckCompeted(raceId, packet, status, raceType);
        }
        // a reply not taken is a duplicate, unless the stage flagged an error on it
        if (!taken && !mIsErrorOccurred) {
            return false;
        }
        mStatusCode = status;
        mIsRespSuccess = taken && status == 0;
        if (mIsRespSuccess) {
            mCompletedTaskCount++;
        }
        if (mWaitingRespCount > 0) {
            mWaitingRespCount--;
        }
        return true;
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
    public boolean isErrorOccurred() {
        return mIsErrorOccurred;
    }

    @Override
    public LorvevelFotaErrorEnum getErrorCode() {
        return mErrorCode;
    }

    /** Complete once every packet of the stage is answered; a stage with none is complete. */
    @Override
    public boolean isCompleted() {
        for (RacePacket cmd : mCmdPacketMap.values()) {
            if (!cmd.isRespStatusSuccess()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    @Override
    public int getTotalTaskCount() {
        return mInitQueueSize;
    }

    @Override
    public SKIP_TYPE getSkipType() {
        return mSkipType;
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return mCmdPacketQueue.isEmpty();
    }

    @Override
    public int getWaitingRespCount() {
        return mWaitingRespCount;
    }

    @Override
    public byte getRespType() {
        return mRaceRespType;
    }

    @Override
    public int getRaceID() {
        return mRaceId;
    }

    @Override
    public int getRspTimeoutMs() {
        return mRspTimeoutMs;
    }

    @Override
    public void pollCmdQueue() {
        if (!mCmdPacketQueue.isEmpty()) {
            if (DELAY_POLL_TIME > 0) {
                SystemClock.sleep(DELAY_POLL_TIME);
            }
            mOtaMgr.getHost().sendToScheduler(this);
        }
    }

    /** Sends up to PRE_POLL_SIZE packets at once when there are two or more, else one. */
    @Override
    public void prePoolCmdQueue() {
        int size = mCmdPacketQueue.size();
        if (size == 0) {
            return;
        }
        int count = size >= 2 ? Math.min(PRE_POLL_SIZE, size) : 1;
        for (int i = 0; i < count; i++) {
            mOtaMgr.getHost().sendToScheduler(this);
        }
    }

    /**
     * Queues every unanswered packet again with its retry counter raised; true as soon as one of
     * them has been retried too often.
     */
    @Override
    public boolean isRetryUpToLimit() {
        mCmdPacketQueue.clear();
        mWaitingRespCount = 0;
        for (RacePacket cmd : mCmdPacketMap.values()) {
            if (cmd.isRespStatusSuccess()) {
                continue;
            }
            if (cmd.isRetryUpperLimit()) {
                gLogger.d(TAG, "retry reach upper limit");
                return true;
            }
            cmd.increaseRetryCounter();
            mCmdPacketQueue.offer(mIsRelay ? createWrappedRelayPacket(cmd) : cmd);
        }
        return false;
    }

    @Override
    public byte[] getData() {
        RacePacket cmd = mCmdPacketQueue.poll();
        if (cmd == null) {
            gLogger.d(TAG, "getData(): cmd is null");
            return null;
        }
        if (cmd.isNeedResp()) {
            mWaitingRespCount++;
            mOtaMgr.startRspTimer();
        }
        return cmd.getRaw();
    }

    @Override
    public TxSchedulePriority getPriority() {
        return mTxSchedulePriority;
    }

    @Override
    public String getLockerKey() {
        return "LorvevelFOTA";
    }

    /** Whether a partition from index from up to, not including, to holds data (is not erased). */
    protected static boolean hasDataBetween(List<PARTITION_DATA> list, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!list.get(i).mIsErased) return true;
        }
        return false;
    }

    /**
     * One 4 KB piece of the firmware at its flash address. The data is copied, and its SHA-256
     * is kept for the compare stages.
     */
    public static class PARTITION_DATA {
        public byte[] mAddr;
        public byte[] mData;
        public int mDataLen;
        public boolean mIsDiff = true;
        public boolean mIsErased = false;
        public byte[] mSHA256;

        public PARTITION_DATA(byte[] addr, byte[] data, int len) {
            mAddr = addr;
            mData = Arrays.copyOf(data, len);
            mDataLen = len;
            mSHA256 = SHA256.calculate(mData);
        }
    }
}
