/*
 * Sends the same calibration request to the partner by wrapping it in a relay packet, while
 * response parsing, the mode check and the coefficient calculation are inherited unchanged.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageAdaptiveCalibrationAncFFRelay extends MmiStageAdaptiveCalibrationAncFF {

    public MmiStageAdaptiveCalibrationAncFFRelay(LorvevelMmiMgr mgr, int maxRetry) {
        super(mgr, maxRetry);
        TAG = "MmiStageAdaptiveCalibrationAncFFRelay";
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 3603;
        mRelayRaceRespType = 91;
        mIsRelay = true;
        mRole = AgentPartnerEnum.PARTNER;
    }

    @Override
    public void genRacePackets() {
        payload[0] = mMode;
        payload[1] = (byte) 0x01;
        // The inner packet keeps race ID 3603 and the shared payload, the wrapper uses mRaceId
        // 3329, and mRole is PARTNER so native failures are reported for the partner.
        RacePacket cmd = createWrappedRelayPacket(new RacePacket((byte) 90, mRelayRaceId, payload));
        // Longer response timeout while the calibration runs
        mMmiMgr.setRespTimeout(15000);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
        gIsAncCalibrating = false;
    }
}
