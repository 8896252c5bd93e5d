package com.lorvevel.libfota155x.stage;

import android.os.SystemClock;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelFotaListenerMgr;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaErrorMsg;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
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
 * Base of the FOTA stages: sends the queued RACE packets through the host scheduler and matches
 * replies by race ID and response type. Subclasses fill the queue in genRacePackets and judge
 * replies in parsePayloadAndCheckCompeted.
 */
public class FotaStage implements ILorvevelFotaStage, TxScheduler.ITxScheduledData {
    protected String TAG = "LorvevelFotaStage";
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    protected LorvevelFotaListenerMgr gLorvevelFotaListenerMgr = LorvevelFotaListenerMgr.getInstance();

    /**
     * Partition tables of the image, keyed by the hex text of each 4 KB block's address; insertion
     * order is address order.
     */
    public static HashMap<String, PARTITION_DATA> gSingleDeviceDiffPartitions = new LinkedHashMap<>();
    public static HashMap<String, PARTITION_DATA> gTwsLeftDeviceDiffPartitions = new LinkedHashMap<>();
    public static HashMap<String, PARTITION_DATA> gTwsRightDeviceDiffPartitions = new LinkedHashMap<>();
    public static int gTotalEraseCmdCount = 0;
    public static int gRealEraseCmdCount = 0;
    public static int gTotalWriteCmdCount = 0;
    public static int gRealWriteCmdCount = 0;

    private static int PRE_POLL_SIZE = 4;
    private static int DELAY_POLL_TIME = 0;

    protected LorvevelRaceOtaMgr mOtaMgr;
    protected Queue<RacePacket> mCmdPacketQueue;
    protected Map<String, RacePacket> mCmdPacketMap;
    protected int mRaceId = 0;
    protected byte mRaceRespType = 0x5B;
    protected int mRspTimeoutMs = 0;
    protected boolean mIsRelay = false;
    protected volatile boolean mIsRespSuccess = false;
    protected byte mStatusCode = (byte) 0xFF;
    protected boolean mIsErrorOccurred = false;
    protected FotaErrorEnum mErrorCode = FotaErrorEnum.RESPONSE_TIMEOUT;
    protected FotaStageEnum mFotaStageIndex = FotaStageEnum.Unknown;
    protected SKIP_TYPE mSkipType = SKIP_TYPE.None;
    protected SKIP_TYPE mPartnerSkipType = SKIP_TYPE.None;
    protected TxSchedulePriority mTxSchedulePriority = TxSchedulePriority.High;

    private final HashMap<SKIP_TYPE, LinkedList<FotaStage>> mStagesForSkip = new HashMap<>();
    private boolean mIsStopped = false;
    private volatile boolean mIsWaitingResp = false;
    private volatile int mWaitingRespCount = 0;
    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;

    public FotaStage(LorvevelRaceOtaMgr otaMgr) {
        mOtaMgr = otaMgr;
        mCmdPacketQueue = new ConcurrentLinkedQueue<>();
        mCmdPacketMap = new LinkedHashMap<>();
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

    /**
     * Read-NV-key command (0x0A00): key ID (2 bytes) and the maximum length 1000. Its reply has no
     * status byte, so the stage judges it itself.
     */
    protected RacePacket genReadNvKeyPacket(byte[] keyId) {
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
        byte[] queryLength = Converter.shortToBytes((short) 1000);
        return new RacePacket((byte) 0x5A, mRaceId, new byte[]{keyId[0], keyId[1], queryLength[0], queryLength[1]});
    }

    public void genRacePackets() {
    }

    /**
     * Default reply handling for single-command stages: the packet stored under TAG succeeds on
     * status 0 and is sent again otherwise.
     */
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (cmd == null) {
            return;
        }
        cmd.setPacketStatusEnum(status == 0 ? PacketStatusEnum.Success : PacketStatusEnum.NotSend);
    }

    /**
     * Registers a later stage the flow drops when this stage finishes with the given skip type.
     */
    public void addStageForPartialSkip(SKIP_TYPE type, FotaStage stage) {
        LinkedList<FotaStage> list = mStagesForSkip.get(type);
        if (list == null) {
            list = new LinkedList<>();
            mStagesForSkip.put(type, list);
        }
        list.add(stage);
    }

    @Override
    public LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE type) {
        return mStagesForSkip.get(type);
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
    public boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType, byte[] packet) {
        return raceId == mRaceId && raceType == mRaceRespType;
    }

    @Override
    public void handleResp(int raceId, byte[] packet, int raceType) {
        gLogger.d(TAG, "Rx packet: " + Converter.byte2HexStr(packet));
        if (raceId != mRaceId || raceType != mRaceRespType) {
            return;
        }
        if (mWaitingRespCount > 0) {
            mWaitingRespCount--;
        }
        mIsWaitingResp = mWaitingRespCount > 0;
        mIsRespSuccess = false;
        mStatusCode = packet.length > 6 ? packet[6] : (byte) 0xFF;
        parsePayloadAndCheckCompeted(raceId, packet, mStatusCode, raceType);
        // Read after the parse, so a stage that judges its reply itself sets the outcome.
        if (mStatusCode == 0) {
            mIsRespSuccess = true;
            mCompletedTaskCount++;
        }
        gLogger.d(TAG, "mStatusCode = " + mStatusCode + ", mIsRespSuccess = " + mIsRespSuccess);
    }

    @Override
    public boolean isRespStatusSuccess() {
        return mIsRespSuccess;
    }

    @Override
    public boolean isErrorOccurred() {
        return mIsErrorOccurred;
    }

    @Override
    public FotaErrorEnum getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getErrorMsg() {
        return FotaErrorMsg.findErrorMsg(mErrorCode);
    }

    @Override
    public FotaStageEnum getFotaStageIndex() {
        return mFotaStageIndex;
    }

    @Override
    public boolean isCompleted() {
        for (RacePacket cmd : mCmdPacketMap.values()) {
            if (cmd.getPacketStatusEnum() != PacketStatusEnum.Success) {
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
    public SKIP_TYPE getPartnerSkipType() {
        return mPartnerSkipType;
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
    public void pollCmdQueue() {
        if (!mCmdPacketQueue.isEmpty()) {
            if (DELAY_POLL_TIME > 0) {
                SystemClock.sleep(DELAY_POLL_TIME);
            }
            mOtaMgr.getHost().sendToScheduler(this);
        }
    }

    @Override
    public void prePoolCmdQueue() {
        int size = mCmdPacketQueue.size();
        if (size == 0) {
            return;
        }
        int count = size >= 2 ? Math.min(size, PRE_POLL_SIZE) : 1;
        for (int i = 0; i < count; i++) {
            mOtaMgr.getHost().sendToScheduler(this);
        }
    }

    /**
     * Puts every packet not yet answered with success back in the queue, raising its retry count.
     * Returns true once a packet has used up its retries.
     */
    @Override
    public boolean isRetryUpToLimit() {
        mCmdPacketQueue.clear();
        mWaitingRespCount = 0;
        for (RacePacket cmd : mCmdPacketMap.values()) {
            if (cmd.getPacketStatusEnum() == PacketStatusEnum.Success) {
                continue;
            }
            if (cmd.isRetryUpperLimit()) {
                gLogger.d(TAG, "retry reach upper limit: " + cmd.toHexString());
                return true;
            }
            cmd.increaseRetryCounter();
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mCmdPacketQueue.offer(cmd);
        }
        return false;
    }

    @Override
    public byte[] getData() {
        RacePacket cmd = mCmdPacketQueue.poll();
        if (cmd == null) {
            return null;
        }
        if (cmd.isNeedResp()) {
            mIsWaitingResp = true;
            mWaitingRespCount++;
            if (mRspTimeoutMs > 0) {
                mOtaMgr.startRspTimer(mRspTimeoutMs);
            } else {
                mOtaMgr.startRspTimer();
            }
            // In long packet mode the next command goes out from the long packet timer while
            // earlier ones still wait for their responses.
            if (mOtaMgr.isLongPacketMode() && !mCmdPacketQueue.isEmpty()) {
                mOtaMgr.startLongPacketTimer();
            }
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
     * One 4 KB block of the image at a flash address, with its SHA-256 and its erase/diff flags.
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
            // The caller reuses its read buffer, so the block keeps its own copy.
            mData = Arrays.copyOf(data, data.length);
            Arrays.fill(mData, Math.max(len, 0), mData.length, (byte) 0xFF);
            mDataLen = len;
            mSHA256 = SHA256.calculate(Arrays.copyOf(data, len));
        }
    }
}
