/*
 * Sends the calibration outcome back to the device. genRacePackets picks the status byte and body
 * from mIsReset and the shared gAncCalibrationResult filled by the calibration stage, then queues
 * one request with a 20000 ms response timeout. parsePayloadAndCheckCompeted clears
 * gIsAncCalibrating, checks the echoed mode byte and passes the whole response to listeners with
 * mRole.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageAncActiveResult extends MmiStage {

    protected byte mMode;
    /**
     * Only the three-argument constructor sets this; when true, it takes priority over any stored
     * calibration result.
     */
    boolean mIsReset = false;
    AgentPartnerEnum mRole;
    byte[] payload;

    public MmiStageAncActiveResult(LorvevelMmiMgr mgr, int maxRetry) {
        super(mgr);
        TAG = "MmiStageAncActiveResult";
        mRaceId = 3604;
        mRaceRespType = 91;
        mMode = (byte) 0x02;
        mMaxRetry = maxRetry;
        mFlagStopWhenFail = true;
        mRole = AgentPartnerEnum.AGENT;
    }

    public MmiStageAncActiveResult(LorvevelMmiMgr mgr, boolean isReset, int maxRetry) {
        super(mgr);
        TAG = "MmiStageAncActiveResult";
        mRaceId = 3604;
        mRaceRespType = 91;
        mMode = (byte) 0x02;
        mMaxRetry = maxRetry;
        mFlagStopWhenFail = true;
        mIsReset = isReset;
        mRole = AgentPartnerEnum.AGENT;
    }

    @Override
    public void genRacePackets() {

        // Reset command or ANC calibration failed
        if (true == mIsReset) {
            payload = new byte[2];
            // Status bytes are enum ordinals, so reordering ANC_CALIBRATION_STATUS changes what is
            // sent.
            payload[0] = (byte) LorvevelMmiListener.ANC_CALIBRATION_STATUS.NO_STATUS_1.ordinal();
            payload[1] = mMode;
        }

        else if (gAncCalibrationResult == null) {

            payload = new byte[2];
            payload[0] = (byte) LorvevelMmiListener.ANC_CALIBRATION_STATUS.ANC_K_STATUS_UPDATE_FAIL.ordinal();
            payload[1] = mMode;

        }
        // ANC calibration successfully
        else {

            // 264 bytes are the status and mode bytes plus 262 coefficient bytes;
            // gAncCalibrationResult must hold at least 262 bytes or arraycopy throws
            // IndexOutOfBoundsException.
            payload = new byte[264];
            payload[0] = (byte) LorvevelMmiListener.ANC_CALIBRATION_STATUS.ANC_K_STATUS_Compare.ordinal();
            payload[1] = mMode;
            System.arraycopy(gAncCalibrationResult, 0, payload, 2, 262);
        }

        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        // Longer response timeout while the result is applied
        mMmiMgr.setRespTimeout(20000);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {

        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Cleared before the -1 check, so even an unsent command ends the calibrating state.
        gIsAncCalibrating = false;

        if (status == -1) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        //=============================================================================================
        // Sync Mode byte from Race ID 0x0E14 response and 0x0E14 request
        byte mode = packet[7];
        gLogger.d(TAG, "mode = " + mode);
        // Byte 7 of the reply must match mMode; otherwise the method returns without marking the
        // command or notifying listeners.
        if (mode != mMode) {
            gLogger.d(TAG, "expected mode = " + mMode);
            return;
        }
        //=============================================================================================

        mStatusCode = 0;
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        gLorvevelMmiListenerMgr.notifyAncAdaptiveStatus(mMode, status, packet, mRole);
        // The timeout is set to 1000 ms only on this success path; the early returns leave it at
        // 20000 ms.
        mMmiMgr.setRespTimeout(1000);
    }
}
