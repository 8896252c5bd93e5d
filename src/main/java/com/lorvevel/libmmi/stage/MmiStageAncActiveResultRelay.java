/*
 * Builds the relayed variant of the ANC active-result stage. Both constructors target relay
 * command 3604, wrapped with outer id 3329, in the partner role. genRacePackets chooses one of
 * three payloads from mIsReset and the inherited gAncCalibrationResult. It then wraps the payload,
 * sets the manager's response timeout and queues the packet under TAG.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageAncActiveResultRelay extends MmiStageAncActiveResult {
    public MmiStageAncActiveResultRelay(LorvevelMmiMgr mgr, int maxRetry) {
        super(mgr, maxRetry);
        TAG = "MmiStageAncActiveResultRelay";
        mMaxRetry = maxRetry;
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 3604;
        mRelayRaceRespType = 91;
        mIsRelay = true;
        mRole = AgentPartnerEnum.PARTNER;
    }
    /**
     * Same setup as the other constructor, plus mIsReset, which makes genRacePackets send the
     * two-byte status-and-mode payload instead of a calibration result.
     */
    public MmiStageAncActiveResultRelay(LorvevelMmiMgr mgr, boolean isReset, int maxRetry){
        super(mgr, maxRetry);
        TAG = "MmiStageAncActiveResultRelay";
        mMaxRetry = maxRetry;
        mIsReset = isReset;
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 3604;
        mRelayRaceRespType = 91;
        mIsRelay = true;
        mRole = AgentPartnerEnum.PARTNER;
    }
    @Override
    public void genRacePackets() {
        // A reset, like a missing calibration result, sends only a status and the mode
        if (true == mIsReset) {
            payload = new byte[2];
            payload[0] = (byte) LorvevelMmiListener.ANC_CALIBRATION_STATUS.NO_STATUS_1.ordinal();
            payload[1] = mMode;
        } else if(gAncCalibrationResult == null) {
            payload = new byte[2];
            payload[0] = (byte) LorvevelMmiListener.ANC_CALIBRATION_STATUS.ANC_K_STATUS_UPDATE_FAIL.ordinal();
            payload[1] = mMode;
        }else {
            // 264 bytes hold the status and mode in bytes 0 and 1, then exactly 262 bytes of the
            // stored result from offset 2; arraycopy throws if that result holds fewer than 262
            // bytes.
            payload = new byte[264];
            payload[0] = (byte) LorvevelMmiListener.ANC_CALIBRATION_STATUS.ANC_K_STATUS_Compare.ordinal();
            payload[1] = mMode;
            System.arraycopy(gAncCalibrationResult, 0, payload, 2, 262);
        }
        RacePacket cmd = createWrappedRelayPacket(new RacePacket((byte) 90,
                mRelayRaceId, payload));

        // The timeout is set on the shared manager before the packet is queued, so it is already
        // in place when the request goes out.
        mMmiMgr.setRespTimeout(20000);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);

    }
}
