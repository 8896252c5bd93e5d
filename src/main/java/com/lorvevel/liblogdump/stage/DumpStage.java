/*
 * Runs one step of a log dump: subclasses fill the packet queue and map in genRacePackets, start
 * hands the packets to the host scheduler, and the scheduler pulls each packet's bytes through
 * getData. Responses arrive in handleResp, which reads the status byte, lets the subclass update
 * per-packet status, and releases the shared scheduler lock. The queue holds packets still to
 * send, while the map keeps every packet so isCompleted and isRetryUpToLimit can check and
 * re-queue them. Retries are counted per stage against mMaxRetry.
 */
package com.lorvevel.liblogdump.stage;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogdump.LorvevelDumpListenerMgr;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DumpStage implements ILorvevelDumpStage, TxScheduler.ITxScheduledData {

    /**
     * Static, so the value is shared by every stage instance and changing it affects all stages.
     */
    private static int PRE_POLL_SIZE = 4;
    /**
     * Milliseconds pollCmdQueue sleeps on the calling thread before each send; zero or less means
     * no sleep.
     */
    private static int DELAY_POLL_TIME = 0;
    // set to the simple name of the concrete class
    protected String TAG = "DumpStage";

    protected LorvevelLogger gLogger = LorvevelLogger.getInstance();

    protected LorvevelDumpListenerMgr gLorvevelDumpListenerMgr = LorvevelDumpListenerMgr.getInstance();

    protected boolean mIsLongPacketMode = false;

    protected LorvevelDumpMgr mDumpMgr;
    private boolean mIsStopped = false;
    protected volatile boolean mIsRespSuccess;

    protected int mWaitingRespCount = 0;

    // Status of the last response, -1 for unknown; 0x00 = Success
    protected byte mStatusCode = -1;
    protected int mRaceId = 0;
    protected byte mRaceRespType = (byte)0x5b;

    protected Queue<RacePacket> mCmdPacketQueue;
    protected Map<String, RacePacket> mCmdPacketMap;

    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;

    protected boolean mIsErrorOccurred = false;

    // Whether the dump should stop when this stage fails
    protected boolean mFlagStopWhenFail = false;
    protected int mRetryCount = 0;
    protected int mMaxRetry = 0;

    protected String mStrErrorReason = "Unknown";

    // may be overridden in sub-classes
    protected TxSchedulePriority mTxSchedulePriority = TxSchedulePriority.High;

    // relay command
    protected boolean mIsRelay = false;
    protected int mRelayRaceId = (int)0xd01;
    protected byte mRelayRaceRespType = (byte)0x5d;


    public DumpStage(LorvevelDumpMgr dumpMgr) {
        this.mDumpMgr = dumpMgr;

        mCmdPacketQueue = new ConcurrentLinkedQueue<>();
        mCmdPacketMap = new LinkedHashMap<>();

        mRaceRespType = (byte)0x5b;

        TAG = getClass().getSimpleName();
    }

    public boolean isStopWhenFail(){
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

    protected void genRacePackets() {
    }

    @Override
    public void start() {
        if (mIsStopped) {
            return;
        }
        genRacePackets();
        // Recorded after generation, so getTotalTaskCount reports the number of packets queued for
        // the first send.
        mInitQueueSize = mCmdPacketQueue.size();
        gLogger.d(TAG, "mInitQueueSize: " + mInitQueueSize);
        prePoolCmdQueue();
    }

    @Override
    public void pollCmdQueue() {
        gLogger.d(TAG, " pollCmdQueue mCmdPacketQueue.size() = " + mCmdPacketQueue.size());
        if (mCmdPacketQueue.size() == 0) {
        } else {
            // SystemClock.sleep blocks the current thread, so a positive delay also delays its
            // caller.
            if (DELAY_POLL_TIME > 0) {
                SystemClock.sleep(DELAY_POLL_TIME);
            }
            poolCmdToSend();
        }

    }

    /**
     * An empty queue sends nothing and one packet sends once; two or more send getPrePollSize
     * requests no matter how many packets there are. With 3 packets and the default 4, the fourth
     * getData call finds the queue empty and returns null.
     */
    public void prePoolCmdQueue() {
        if (mCmdPacketQueue.size() == 0) {
        }
        else if (mCmdPacketQueue.size() >= 2) {
            gLogger.d(TAG, " PrePollSize = " + DumpStage.getPrePollSize());
            for (int i = 0; i < DumpStage.getPrePollSize(); i++) {
                poolCmdToSend();
            }
        } else {
            poolCmdToSend();
        }
    }
    private void poolCmdToSend() {
        // Each call asks the scheduler for one send slot; the packet itself is taken later in
        // getData.
        mDumpMgr.getHost().sendToScheduler(this);
    }

    protected void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {}

    @Override
    public void handleResp(int raceId, byte[] packet, int raceType) {
        if (raceId != mRaceId) {
            return;
        }

        gLogger.d(TAG, "Rx packet: " + Converter.byte2HexStr(packet));

        mIsRespSuccess = false;

        byte[] respPayload = packet;
        // Default offset of the status byte in the raw response.
        int index = 6;
        int myRaceId = raceId;
        int myRaceType = raceType;

        if (mIsRelay == true) {
            // For relay stages the inner response is extracted, and its own type and ID must match
            // mRelayRaceRespType and mRelayRaceId.
            respPayload = RelayRespExtracter.extractRelayRespPacket(packet);
            myRaceType = RelayRespExtracter.extractRaceType(respPayload);
            myRaceId = RelayRespExtracter.extractRaceId(respPayload);

            if (myRaceType != mRelayRaceRespType || myRaceId != mRelayRaceId) {
                return;
            }

            mStatusCode = RelayRespExtracter.extractStatus(myRaceId, respPayload);
        } else {
            // The status of these race ids is at index 8
            if (myRaceId == 0x900 || myRaceId == 0x901) {
                // For race IDs 0x900 and 0x901 the status is read at offset 8 instead of 6.
                index = index + 2;
            }
            mStatusCode = packet[index];
        }

        if (myRaceId != mRaceId && myRaceType != mRaceRespType) {
            return;
        }

        // Runs before the success check below, so a subclass can change mStatusCode or
        // mIsRespSuccess and the check then uses its value.
        parsePayloadAndCheckCompeted(myRaceId, respPayload, mStatusCode, myRaceType);

        // Unlocked on every response that gets this far, whatever the status.
        mDumpMgr.getHost().unlockScheduler(getLockerKey());

        // Only a zero status counts toward getCompletedTaskCount.
        if (mStatusCode == 0) {
            mIsRespSuccess = true;
            mCompletedTaskCount++;
        } else {
            mIsRespSuccess = false;
        }

        gLogger.d(TAG, "mStatusCode =" + mStatusCode);
        gLogger.d(TAG, "mIsRespSuccess =" + mIsRespSuccess);
    }

    /**
     * True only when every packet in the map is marked Success; an empty map also counts as
     * completed and releases the lock.
     */
    public boolean isCompleted() {
        boolean isAllTaskCompleted = true;

        for (RacePacket pkt : mCmdPacketMap.values()) {
            if (pkt.getPacketStatusEnum() != PacketStatusEnum.Success) {
                isAllTaskCompleted = false;
                break;
            }
        }


        // release the scheduler lock once all tasks are done
        if (isAllTaskCompleted) {
            mDumpMgr.getHost().unlockScheduler(getLockerKey());
        }

        return isAllTaskCompleted;
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return mCmdPacketQueue.isEmpty();
    }

    @Override
    public boolean isRetryUpToLimit() {

        // The queue is rebuilt from the map, so only packets not yet Success are sent again, in
        // map insertion order.
        mCmdPacketQueue.clear();

        for (RacePacket pkt : mCmdPacketMap.values()) {
            // Returns at the first packet at its retry limit, and packets after it in the map are
            // not re-queued.
            if (pkt.isRetryUpperLimit()) {
                gLogger.d(TAG, "retry reach upper limit: " + pkt.toHexString());
                return true;
            }
            if (pkt.getPacketStatusEnum() != PacketStatusEnum.Success) {
                // Sent or Error packets get their retry counter raised and are reset to NotSend;
                // packets in other non-success states are re-queued as they are.
                if (pkt.getPacketStatusEnum() == PacketStatusEnum.Sent || pkt.getPacketStatusEnum() == PacketStatusEnum.Error) {
                    gLogger.d(TAG, "retry cmd: " + pkt.toHexString());
                    pkt.increaseRetryCounter();
                    pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
                }
                mCmdPacketQueue.offer(pkt);
            }
        }

        return false;
    }

    @Override
    public byte getRespType() {
        return mRaceRespType;
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType, byte[] payload) {

        // Any 0x5d response is accepted when the race ID matches, even if mRaceRespType differs.
        if (raceType == 0x5d) {

            if (raceId != mRaceId) {
                return false;
            }
            return true;
        }

        if (raceType != mRaceRespType || raceId != mRaceId) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isRespStatusSuccess() {
        return mIsRespSuccess;
    }

    public byte getStatus() {
        return mStatusCode;
    }

    @Override
    public void stop() {
        if (mCmdPacketQueue != null) {
            mCmdPacketQueue.clear();
        }
        mIsStopped = true;
    }

    @Override
    public boolean isStopped() {
        return mIsStopped;
    }

    public int getTotalTaskCount() {
        return mInitQueueSize;
    }

    public int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    public boolean isErrorOccurred() {
        return mIsErrorOccurred;
    }

    public String getErrorReason() {
        return mStrErrorReason;
    }

    public String getSimpleName() {
        return TAG;
    }

    /**
     * With mMaxRetry at 2, the first and second calls retry and the third returns false;
     * mRetryCount is never reset here.
     */
    public boolean doRetry() {

        boolean flagShouldReTry = false;
        mRetryCount++;

        if (mRetryCount <= mMaxRetry) {
            if (isCmdQueueEmpty()) {
                // Packets are regenerated only when the queue has emptied, so leftover packets are
                // resent as they are.
                genRacePackets();
            }
            gLogger.d(TAG, "start to retry");
            flagShouldReTry = true;

            // The next poll is posted to the main looper rather than run on the caller's thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pollCmdQueue();
                }
            });
        }

        return flagShouldReTry;
    }

    @Override
    public byte[] getData() {

        byte[] cmd = null;

        // Takes one packet per scheduler request; an empty queue yields null.
        RacePacket raceCommand = mCmdPacketQueue.poll();

        if (raceCommand != null) {
            if (raceCommand.isNeedResp()) {
                // The response timer is started only for packets that expect a reply.
                mDumpMgr.startRspTimer();
            }
            cmd = raceCommand.getRaw();
        }

        return cmd;
    }

    @Override
    public TxSchedulePriority getPriority() {
        return mTxSchedulePriority;
    }

    @Override
    public String getLockerKey() {
        // The same key for every stage, so all stages share one scheduler lock.
        return "LorvevelMMI";
    }

    /**
     * Only the first two bytes of keyId are used, so it must hold at least two bytes.
     */
    protected RacePacket genReadNvKeyPacket(byte[] keyId) {

        RacePacket cmd = new RacePacket((byte) 0x00, (byte) 0x5a, mRaceId);

        int nvKeyMaxLen = 1000;
        // The maximum read length of 1000 is sent as two bytes in the byte order
        // Converter.shortToBytes uses.
        byte[] nvKeyMaxLenBuff = Converter.shortToBytes((short) nvKeyMaxLen);

        byte[] payload =
                {   keyId[0],
                        keyId[1],
                        nvKeyMaxLenBuff[0],
                        nvKeyMaxLenBuff[1],
                };
        cmd.setPayload(payload);

        return cmd;

    }
}
