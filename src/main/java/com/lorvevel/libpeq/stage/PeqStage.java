package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.LorvevelPeqListenerMgr;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.model.MgrPeqData;
import com.lorvevel.libutils.Converter;

/**
 * Base of the PEQ stages. A stage sends the one packet genCmd builds and is done once
 * parsePayloadAndCheckCompeted sets mIsCompleted. A relayed stage goes to the partner wrapped in
 * 0x0D01 and its answer is unwrapped before parsing, so subclasses always see a plain frame.
 */
public class PeqStage implements IPeqStage, TxScheduler.ITxScheduledData {
    protected String TAG = getClass().getSimpleName();
    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public MgrPeqData gMgrPeqData = MgrPeqData.getInstance();
    public LorvevelPeqListenerMgr gLorvevelPeqListenerMgr = LorvevelPeqListenerMgr.getInstance();

    protected LorvevelPeqMgr mLorvevelPeqMgr;
    protected int mRaceId;
    protected byte mRaceRespType = 0x5B;
    protected boolean mIsRelay = false;
    protected boolean mIsCompleted = false;

    private static final int RELAY_RACE_ID = 0x0D01;
    private static final byte RELAY_RESP_TYPE = 0x5D;
    private byte[] mRaw;

    public PeqStage(LorvevelPeqMgr mgr) {
        mLorvevelPeqMgr = mgr;
    }

    protected RacePacket genCmd() {
        return null;
    }

    /**
     * Default: done when the status is 0.
     */
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        mIsCompleted = (status == 0);
    }

    /**
     * NV read of key[0..1] (as stored, low byte first), at most 1000 bytes.
     */
    protected RacePacket genReadNvKeyPacket(byte[] key) {
        mRaceId = 0x0A00;
        byte[] len = Converter.shortToBytes((short) 1000);
        return new RacePacket((byte) 0x5A, 0x0A00, new byte[]{key[0], key[1], len[0], len[1]});
    }

    /**
     * NV write of payload to key[0..1].
     */
    protected RacePacket genWriteNvKeyPacket(byte[] nvKey, byte[] payload) {
        byte[] data = new byte[2 + payload.length];
        data[0] = nvKey[0];
        data[1] = nvKey[1];
        System.arraycopy(payload, 0, data, 2, payload.length);
        return new RacePacket((byte) 0x5A, 0x0A01, data);
    }

    @Override
    public void start() {
        mIsCompleted = false;
        RacePacket cmd = genCmd();
        if (mIsRelay) {
            cmd = new RaceCmdRelayPass(gMgrPeqData.getAwsPeerDst(), cmd);
        }
        mRaw = cmd.getRaw();
        gLogger.d(TAG, "start: " + Converter.byte2HexStr(mRaw));
        mLorvevelPeqMgr.getHost().sendToScheduler(this);
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType, byte[] packet) {
        if (!mIsRelay) {
            return raceId == mRaceId && raceType == mRaceRespType;
        }
        if (raceId != RELAY_RACE_ID || raceType != RELAY_RESP_TYPE || packet.length < 14) {
            return false;
        }
        byte[] inner = RelayRespExtracter.extractRelayRespPacket(packet);
        return RelayRespExtracter.extractRaceId(inner) == mRaceId
                && RelayRespExtracter.extractRaceType(inner) == mRaceRespType;
    }

    @Override
    public void handleResp(int raceId, byte[] packet, int raceType) {
        byte[] frame = packet;
        if (mIsRelay) {
            frame = RelayRespExtracter.extractRelayRespPacket(packet);
            raceId = RelayRespExtracter.extractRaceId(frame);
            raceType = RelayRespExtracter.extractRaceType(frame);
        }
        // 0x0900/0x0901 carry the module id first and the status after it.
        int statusIdx = (raceId == 0x0900 || raceId == 0x0901) ? 8 : 6;
        byte status = frame.length > statusIdx ? frame[statusIdx] : (byte) 0xFF;
        parsePayloadAndCheckCompeted(raceId, frame, status, raceType);
    }

    @Override
    public boolean isCompleted() {
        return mIsCompleted;
    }

    /** Sends this stage to the partner earbud through the relay (0x0D01). */
    public void setRelay(boolean isRelay) {
        mIsRelay = isRelay;
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    @Override
    public byte[] getData() {
        byte[] raw = mRaw;
        mRaw = null;
        if (raw != null) {
            mLorvevelPeqMgr.startRspTimer();
        }
        return raw;
    }

    @Override
    public TxSchedulePriority getPriority() {
        return TxSchedulePriority.High;
    }

    @Override
    public String getLockerKey() {
        return LorvevelPeqMgr.SCHEDULER_LOCK_NAME;
    }
}
