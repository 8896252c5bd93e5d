package com.lorvevel.libfota1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.libfota1562.Lorvevel1562FotaListenerMgr;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the 1562 FOTA stages: sends the queued RACE packets through the host scheduler and
 * matches replies by race ID and type. A relay stage (mIsRelay) wraps its commands for the partner
 * in 0x0D01 and judges the inner reply (mRelayRaceId / mRelayRaceRespType).
 */
public class FotaStage implements ILorvevelFotaStage, TxScheduler.ITxScheduledData {
    protected String TAG = "Lorvevel1562FotaStage";
    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();
    protected Lorvevel1562FotaListenerMgr gLorvevel1562FotaListenerMgr = Lorvevel1562FotaListenerMgr.getInstance();

    /** Set while a commit or reset reboots the earbuds, so the link drop reopens it. */
    public static volatile boolean gIsDoingCommit = false;
    /** Erase and write command counts per role id (agent 0, partner 1), for progress. */
    public static int[] gRealEraseCmdCount = new int[2];
    public static int[] gTotalWriteCmdCount = new int[2];

    protected Lorvevel1562FotaMgr mOtaMgr;
    protected Queue<RacePacket> mCmdPacketQueue = new ConcurrentLinkedQueue<>();
    protected Map<String, RacePacket> mCmdPacketMap = new LinkedHashMap<>();
    protected int mRaceId = 0;
    protected byte mRaceRespType = 0x5B;
    protected byte mStatusCode = (byte) 0xFF;
    protected FotaStageEnum mFotaStageIndex = FotaStageEnum.Unknown;
    protected boolean mIsRelay = false;
    protected int mRelayRaceId = 0;
    protected byte mRelayRaceRespType = 0x5D;
    protected InputStream mInputStream;
    protected byte mTargetRoleId = 0;
    protected boolean mIsErrorOccurred = false;
    protected FotaErrorEnum mErrorCode = FotaErrorEnum.RESPONSE_TIMEOUT;
    protected TxSchedulePriority mTxSchedulePriority = TxSchedulePriority.High;

    private volatile boolean mIsRespSuccess = false;
    private boolean mIsStopped = false;
    private volatile boolean mIsWaitingResp = false;
    private volatile int mWaitingRespCount = 0;
    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;

    public FotaStage(Lorvevel1562FotaMgr otaMgr) {
        mOtaMgr = otaMgr;
    }

    public void genRacePackets() {
    }

    /** Queues a command and keeps it under TAG for the reply. */
    protected void placeCmd(RacePacket cmd) {
        placeCmd(cmd, TAG);
    }

    /** Queues a command (wrapped for the partner in a relay stage) and keeps it under the key. */
    protected void placeCmd(RacePacket cmd, String key) {
        RacePacket out = mIsRelay ? createWrappedRelayPacket(cmd) : cmd;
        mCmdPacketQueue.offer(out);
        mCmdPacketMap.put(key, out);
    }

    /** The command wrapped in a relay (0x0D01) to the partner earbud. */
    protected RacePacket createWrappedRelayPacket(RacePacket cmd) {
        return new RaceCmdRelayPass(mOtaMgr.getAwsPeerDst(), cmd);
    }

    /**
     * Default reply handling for single-command stages: the command under TAG succeeds on status
     * 0 and is sent again otherwise.
     */
    public PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        return updatePacketStatus(status);
    }

    protected PacketStatusEnum updatePacketStatus(byte status) {
        PacketStatusEnum result = status == 0 ? PacketStatusEnum.Success : PacketStatusEnum.NotSend;
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (cmd != null) {
            cmd.setPacketStatusEnum(result);
        }
        return result;
    }

    @Override
    public void start() {
        if (mIsStopped) {
            return;
        }
        genRacePackets();
        mInitQueueSize = mCmdPacketQueue.size();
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
        if (raceId != mRaceId || raceType != mRaceRespType) {
            return false;
        }
        if (!mIsRelay) {
            return true;
        }
        if (packet.length < 14) {
            return false;
        }
        byte[] inner = RelayRespExtracter.extractRelayRespPacket(packet);
        return RelayRespExtracter.extractRaceId(inner) == mRelayRaceId
                && RelayRespExtracter.extractRaceType(inner) == mRelayRaceRespType;
    }

    @Override
    public void handleResp(int raceId, byte[] packet, int raceType) {
        gLogger.d(TAG, "Rx packet: " + Converter.byte2HexStr(packet));
        if (!isExpectedResp(raceId, raceType, packet)) {
            return;
        }
        if (mWaitingRespCount > 0) {
            mWaitingRespCount--;
        }
        mIsWaitingResp = mWaitingRespCount > 0;
        mIsRespSuccess = false;
        if (mIsRelay) {
            byte[] inner = RelayRespExtracter.extractRelayRespPacket(packet);
            int innerId = RelayRespExtracter.extractRaceId(inner);
            mStatusCode = RelayRespExtracter.extractStatus(innerId, inner);
            parsePayloadAndCheckCompeted(innerId, inner, mStatusCode, RelayRespExtracter.extractRaceType(inner));
        } else {
            mStatusCode = packet.length > 6 ? packet[6] : (byte) 0xFF;
            parsePayloadAndCheckCompeted(raceId, packet, mStatusCode, raceType);
        }
        // Read after the parse, so a stage that judges its reply itself sets the outcome.
        if (mStatusCode == 0) {
            mIsRespSuccess = true;
            mCompletedTaskCount++;
        }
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
            mOtaMgr.getHost().sendToScheduler(this);
        }
    }

    @Override
    public void prePoolCmdQueue() {
        int count = Math.min(mCmdPacketQueue.size(), mOtaMgr.getPrePollSize());
        for (int i = 0; i < count; i++) {
            mOtaMgr.getHost().sendToScheduler(this);
        }
    }

    /**
     * Puts every command not yet answered with success back in the queue, raising its retry
     * count. Returns true once a command has used up its retries.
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
                return true;
            }
            cmd.increaseRetryCounter();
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
}
