/*
 * start() has the subclass fill its packet queue, then asks the host to schedule this stage. Each
 * getData call takes one packet and, if that packet expects an answer, starts the manager's
 * response timer. handleResp ignores replies that do not match mRaceId and mRaceRespType, reads
 * the status, lets the subclass parse the payload, and sets isRespStatusSuccess from the final
 * mStatusCode. Subclasses and genReadNvKeyPacket write mRaceId and mRaceRespType, and those two
 * fields decide which replies handleResp and isExpectedResp accept.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1568.LorvevelMmiListenerMgr;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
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
    /**
     * Used only when the queue holds two or more packets; a stage with 3 packets still gets 4 send
     * requests.
     */
    private static final int PRE_POLL_SIZE = 4;

    /**
     * Volatile, so a thread that calls isRespStatusSuccess sees the value that handleResp wrote
     * last.
     */
    protected volatile boolean mIsRespSuccess;

    /** Set to the class's simple name; the device controls compare stage names with it. */
    protected String TAG;

    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public LorvevelMmiListenerMgr gLorvevelMmiListenerMgr = LorvevelMmiListenerMgr.getInstance();
    protected LorvevelMmiMgr1568 mMmiMgr;
    /**
     * Starts at -1, so the stage does not count as successful until a reply with status 0 is
     * handled.
     */
    protected byte mStatusCode = -1;
    protected int mRaceId = 0;
    protected byte mRaceRespType = (byte) 0x5B;
    /**
     * Set by getData for packets that need a reply, and cleared only by a matching reply in
     * handleResp.
     */
    private boolean mIsWaitingResp = false;

    protected Queue<RacePacket> mCmdPacketQueue = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by TAG, so a second put from the same stage replaces the earlier packet.
     */
    protected Map<String, RacePacket> mCmdPacketMap = new LinkedHashMap<>();

    public MmiStage(LorvevelMmiMgr1568 mgr) {
        mMmiMgr = mgr;
        TAG = getClass().getSimpleName();
    }

    @Override
    public boolean isCustomizedStage() {
        return false;
    }

    @Override
    public boolean isStopWhenFail() {
        return false;
    }

    /** NV read 0x0A00 of keyId[0..1] with the length 1000; handleResp then accepts only 0x0A00. */
    protected RacePacket genReadNvKeyPacket(byte[] keyId) {
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
        RacePacket cmd = new RacePacket((byte) 0x00, (byte) 0x5A, mRaceId);
        // The payload is the first two bytes of keyId, then 1000 encoded by
        // Converter.shortToBytes; keyId must hold at least two bytes.
        byte[] keyLen = Converter.shortToBytes((short) 1000);
        cmd.setPayload(new byte[]{keyId[0], keyId[1], keyLen[0], keyLen[1]});
        return cmd;
    }

    protected void genRacePackets() {
    }

    @Override
    public void start() {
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
        // A non-matching reply leaves mIsWaitingResp, mStatusCode and mIsRespSuccess unchanged.
        if ((raceId != mRaceId) || (raceType != mRaceRespType)) {
            return;
        }
        // Cleared before parsing, so isRespStatusSuccess reads false while the subclass runs.
        mIsRespSuccess = false;
        mIsWaitingResp = false;
        mStatusCode = RelayRespExtracter.extractStatus(raceId, packet);
        // The subclass may overwrite mStatusCode; success goes by mStatusCode alone.
        parsePayloadAndCheckCompeted(raceId, packet, mStatusCode, raceType);
        // For example, an extracted status of 0 gives true, but if the subclass then sets
        // mStatusCode to -1 the result is false.
        mIsRespSuccess = mStatusCode == 0x00;
        gLogger.d(TAG, "mStatusCode =" + mStatusCode + ", mIsRespSuccess =" + mIsRespSuccess);
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType, byte[] rawData) {
        return (raceType == mRaceRespType && raceId == mRaceId);
    }

    @Override
    public boolean isRespStatusSuccess() {
        return mIsRespSuccess;
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    /** No AB1568 stage is resent. */
    @Override
    public boolean doRetry() {
        return false;
    }

    @Override
    public boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    @Override
    public byte[] getData() {
        // An empty queue yields null, which is what the extra send requests from start receive.
        RacePacket cmd = mCmdPacketQueue.poll();
        if (cmd == null) {
            return null;
        }
        // A packet that needs no reply leaves mIsWaitingResp as it was and starts no timer.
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
        // The key LorvevelMmiMgr1568 unlocks.
        return "AirohaMMI1568";
    }
}
