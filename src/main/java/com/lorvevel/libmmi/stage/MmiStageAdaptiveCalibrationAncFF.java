/*
 * Runs the feed-forward ANC calibration step on the agent. genRacePackets queues one request with
 * mode 0x02, raises the response timeout to 15000 ms and clears the shared gIsAncCalibrating flag.
 * parsePayloadAndCheckCompeted checks the echoed mode and, on a done status with enough data,
 * computes coefficients with NativeAnc.getAncCoef into the shared gAncCalibrationResult, which
 * MmiStageAncActiveResult later sends back.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libNativeAnc.NativeAnc;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiListener;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageAdaptiveCalibrationAncFF extends MmiStage {

    protected byte mMode;
    AgentPartnerEnum mRole;
    /**
     * Two-byte request body reused by each genRacePackets call, including the one in the relay
     * subclass.
     */
    byte[] payload;


    public MmiStageAdaptiveCalibrationAncFF(LorvevelMmiMgr mgr, int maxRetry) {
        super(mgr);
        TAG = "MmiStageAdaptiveKAncFF";
        payload = new byte[2];
        mRaceId = 3603;
        mRaceRespType = 91;
        mMode = (byte) 0x02;
        mMaxRetry = maxRetry;
        mFlagStopWhenFail = true;
        mRole = AgentPartnerEnum.AGENT;
    }

    @Override
    public void genRacePackets() {

        payload[0] = mMode;
        payload[1] = (byte) 0x01;
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        // Longer response timeout while the calibration runs
        mMmiMgr.setRespTimeout(15000);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
        gIsAncCalibrating = false;

    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {

        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Race was not sent
        if (status == -1) {

            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        //=============================================================================================
        // Sync Mode byte from Race ID 0x0E13 response and 0x0E13 request
        byte mode = packet[7];
        gLogger.d(TAG, "mode = " + mode);
        // Byte 7 of the reply holds the mode; a reply for another mode returns here, leaving the
        // packet status and the 15000 ms timeout unchanged.
        if (mode != mMode) {
            gLogger.d(TAG, "expected mode = " + mMode);
            return;
        }
        //=============================================================================================
        // ANC Calibration
        LorvevelMmiListener.ANC_CALIBRATION_STATUS k_status = LorvevelMmiListener.ANC_CALIBRATION_STATUS.convert(status);

        switch (k_status) {
            case ANC_K_STATUS_DONE:

                // 1208 is the 8 bytes before the data plus the 1200 bytes copied below; a shorter
                // done reply leaves gIsAncCalibrating false, so no coefficients are computed.
                if (packet.length < 1208) {
                    gLogger.e(TAG, "packet.length < 1208 !!");
                    break;
                } else {
                    gIsAncCalibrating = true;
                }
                break;
            default:
                break;
        }

        if (gIsAncCalibrating) {
            gLogger.d(TAG, "need to calculate ANC coef!");
            byte[] dataBytes = new byte[1200];
            System.arraycopy(packet, 8, dataBytes, 0, 1200);
            gLogger.d(TAG, "NativeAnc.getAncCoef: Begin");
            gAncCalibrationResult = NativeAnc.getAncCoef(dataBytes);
            gLogger.d(TAG, "NativeAnc.getAncCoef: End");
            if (null != gAncCalibrationResult) {
                gLogger.d(TAG, Converter.byte2HexStr(gAncCalibrationResult));
            } else {
                // A null native result is reported as a failure for mRole, which is the agent here
                // and the partner in the relay subclass.
                gLorvevelMmiListenerMgr.notifyAncCalibrationFailed(mRole);
            }
        }

        // Reached for any status other than -1 with a matching mode, whether done or not; the
        // timeout then falls back from 15000 ms to 3000 ms.
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mStatusCode = 0;
        mMmiMgr.setRespTimeout(3000);
    }
}
