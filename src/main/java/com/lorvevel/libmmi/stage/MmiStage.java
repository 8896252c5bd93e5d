/*
 * Runs one request/response exchange for an MMI stage. start calls genRacePackets, which
 * subclasses fill, then asks the host's scheduler to pull packets through getData, which marks the
 * stage as waiting and starts the manager's response timer. handleResp ignores replies of another
 * id or type, checks the inner packet for relay stages, extracts the status, lets
 * parsePayloadAndCheckCompeted change it and sets mIsRespSuccess from the result. doRetry resends
 * within mMaxRetry. The three static fields are static, so every stage of this package shares one
 * value of each.
 */
package com.lorvevel.libmmi.stage;

import android.os.Handler;
import android.os.Looper;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.LorvevelMmiListenerMgr;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the MMI stages, as libanc's AncStage: genRacePackets fills mCmdPacketQueue (drained by
 * getData) and mCmdPacketMap (per-packet status, keyed by TAG).
 */
public class MmiStage implements ILorvevelMmiStage, TxScheduler.ITxScheduledData {
    private static final int PRE_POLL_SIZE = 4;

    protected static byte[] gAncCalibrationResult;
    protected static boolean gIsAncCalibrating = false;
    protected static boolean gIsAgentRight = false;
    /**
     * Volatile so a value written by handleResp is seen by a thread that later calls
     * isRespStatusSuccess.
     */
    protected volatile boolean mIsRespSuccess;

    /** Set to the class's simple name; the device controls compare stage names with it. */
    protected String TAG;

    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public LorvevelMmiListenerMgr gLorvevelMmiListenerMgr = LorvevelMmiListenerMgr.getInstance();
    /**
     * Supplies the host scheduler, the response timer and the AWS peer destination used below.
     */
    protected LorvevelMmiMgr mMmiMgr;
    protected boolean mFlagStopWhenFail = false;
    /**
     * With mMaxRetry 2, doRetry returns true on its first two calls and false on the third; 0, the
     * default, allows no retry.
     */
    protected int mMaxRetry = 0;
    /**
     * Counts every doRetry call and is never reset here, so the limit covers the whole life of the
     * instance.
     */
    private int mRetryCount = 0;
    protected byte mStatusCode = -1;
    protected int mRaceId = 0;
    protected byte mRaceRespType = (byte) 0x5B;
    /**
     * Set by getData when a sent packet needs a reply, cleared by handleResp once a reply matches.
     */
    private boolean mIsWaitingResp = false;
    protected boolean mIsCustomizedStage = false;

    /**
     * When set, the outer id and type must be those of the relay reply, and the inner packet is
     * checked against mRelayRaceId and mRelayRaceRespType.
     */
    protected boolean mIsRelay = false;
    /** Matched against the inner packet of a relay response when mIsRelay is set. */
    protected int mRelayRaceId = 0x0D01;
    protected byte mRelayRaceRespType = 0x5D;

    protected Queue<RacePacket> mCmdPacketQueue = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by TAG, so a stage keeps one entry and regenerating packets replaces it.
     */
    protected Map<String, RacePacket> mCmdPacketMap = new LinkedHashMap<>();

    public MmiStage(LorvevelMmiMgr mgr) {
        mMmiMgr = mgr;
        TAG = getClass().getSimpleName();
    }

    @Override
    public boolean isCustomizedStage() {
        return mIsCustomizedStage;
    }

    @Override
    public boolean isStopWhenFail() {
        return mFlagStopWhenFail;
    }

    /** NV read 0x0A00 of keyId[0..1] with the length 1000; handleResp then accepts only 0x0A00. */
    protected RacePacket genReadNvKeyPacket(byte[] keyId) {
        // Set here so the reply filter in handleResp matches the NV read.
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
        RacePacket cmd = new RacePacket((byte) 0x00, (byte) 0x5A, mRaceId);
        byte[] keyLen = Converter.shortToBytes((short) 1000);
        cmd.setPayload(new byte[]{keyId[0], keyId[1], keyLen[0], keyLen[1]});
        return cmd;
    }

    protected void genRacePackets() {
    }

    protected void placeCmd(RacePacket cmd) {
    }

    @Override
    public void start() {
        // With one packet queued n is 1; with none it is 0 and nothing is sent.
        genRacePackets();
        // With two or more packets PRE_POLL_SIZE send requests are made; extra getData calls
        // return null.
        int n = mCmdPacketQueue.size() >= 2 ? PRE_POLL_SIZE : mCmdPacketQueue.size();
        for (int i = 0; i < n; i++) {
            mMmiMgr.getHost().sendToScheduler(this);
        }
    }

    protected void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
    }

    @Override
    public void handleResp(int raceId, byte[] packet, int raceType) {
        gLogger.d(TAG, "Rx packet: " + Converter.byte2HexStr(packet));
        if ((raceId != mRaceId) || (raceType != mRaceRespType)) {
            return;
        }
        // Cleared first, so a reply rejected by the inner check below leaves the stage marked
        // failed and still waiting.
        mIsRespSuccess = false;
        byte[] rawData = packet;
        int raceType2 = raceType;
        int raceId2 = raceId;
        if (mIsRelay) {
            rawData = RelayRespExtracter.extractRelayRespPacket(packet);
            raceType2 = RelayRespExtracter.extractRaceType(rawData);
            raceId2 = RelayRespExtracter.extractRaceId(rawData);
            if (raceType2 != mRelayRaceRespType || raceId2 != mRelayRaceId) {
                return;
            }
        }
        mIsWaitingResp = false;
        // Read from the inner packet and id when relayed, from the reply itself otherwise.
        mStatusCode = RelayRespExtracter.extractStatus(raceId2, rawData);
        // The subclass may overwrite mStatusCode; success goes by mStatusCode alone.
        parsePayloadAndCheckCompeted(raceId2, rawData, mStatusCode, raceType2);
        mIsRespSuccess = mStatusCode == 0x00;
        gLogger.d(TAG, "mStatusCode =" + mStatusCode + ", mIsRespSuccess =" + mIsRespSuccess);
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType, byte[] rawData) {
        try {
            if (mIsRelay) {
                // Replies shorter than nine bytes are refused before extraction; on this path the
                // outer raceId and raceType are not compared.
                if (rawData.length < 9) return false;
                rawData = RelayRespExtracter.extractRelayRespPacket(rawData);
                return RelayRespExtracter.extractRaceType(rawData) == mRelayRaceRespType
                        && RelayRespExtracter.extractRaceId(rawData) == mRelayRaceId;
            }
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
    public String getSimpleName() {
        return TAG;
    }

    /** Resends (regenerating the packets when the queue is empty) up to mMaxRetry times. */
    @Override
    public boolean doRetry() {
        // The counter rises before the check, so with mMaxRetry 0 the first call already returns
        // false.
        mRetryCount++;
        if (mRetryCount > mMaxRetry) {
            return false;
        }
        // Packets still queued are resent as they are; only a drained queue is regenerated.
        if (mCmdPacketQueue.isEmpty()) {
            genRacePackets();
        }
        gLogger.d(TAG, "start to retry");
        // The send happens later on the main thread, after this method has returned true.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!mCmdPacketQueue.isEmpty()) {
                    mMmiMgr.getHost().sendToScheduler(MmiStage.this);
                }
            }
        });
        return true;
    }

    @Override
    public boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    /** Wraps cmd in relay 0x0D01 to the AWS peer, or to Type 6 / Id -1 when no peer is known. */
    protected RacePacket createWrappedRelayPacket(RacePacket cmd) {
        Dst dst = mMmiMgr.getAwsPeerDst();
        if (dst == null) {
            dst = new Dst();
            dst.Type = 6;
            dst.Id = -1;
        }
        return new RaceCmdRelayPass(dst, cmd);
    }

    @Override
    public byte[] getData() {
        RacePacket cmd = mCmdPacketQueue.poll();
        if (cmd == null) {
            return null;
        }
        // Packets that need no reply are sent without setting the waiting flag or starting the
        // timer.
        if (cmd.isNeedResp()) {
            mIsWaitingResp = true;
            mMmiMgr.startRspTimer();
        }
        return cmd.getRaw();
    }

    @Override
    public TxSchedulePriority getPriority() {
        return TxSchedulePriority.High;
    }

    @Override
    public String getLockerKey() {
        return "LorvevelMMI";
    }
}
