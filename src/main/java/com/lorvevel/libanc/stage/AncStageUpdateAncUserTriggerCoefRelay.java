/*
 * Sends the same command to the partner by way of the agent. genRacePackets builds the payload
 * exactly as the parent does, but copies the side opposite the agent. It then wraps the inner
 * packet with createWrappedRelayPacket before queueing it and mapping it under this class's TAG.
 * Reply handling is inherited, so the parent's status, byte 7 mode and byte 8 steps apply to
 * whatever reply reaches parsePayloadAndCheckCompeted.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

public class AncStageUpdateAncUserTriggerCoefRelay extends AncStageUpdateAncUserTriggerCoef {
    public AncStageUpdateAncUserTriggerCoefRelay(LorvevelAncMgr ancMgr, int maxRetry, boolean isUpdateCoef) {
        // The parent constructor first sets the direct-command values, and these assignments then
        // overwrite them: mRaceId names the outer relay command and mRelayRaceId the inner one.
        super(ancMgr, maxRetry, isUpdateCoef);
        TAG = "AncStageUpdateAncUserTriggerCoefRelay";
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 3604;
        mRelayRaceRespType = 91;
        mMode = 2;
        mMaxRetry = maxRetry;
        mIsRelay = true;

        mRole = AgentPartnerEnum.PARTNER;
        mIsUpdateCoef = isUpdateCoef;
    }

    /**
     * These are the same overrides as the three-argument form. The settings must be supplied here
     * whenever isUpdateCoef is true.
     */
    public AncStageUpdateAncUserTriggerCoefRelay(LorvevelAncMgr ancMgr, int maxRetry, boolean isUpdateCoef, AncUserTriggerSettings ancUserTriggerSettings) {
        super(ancMgr, maxRetry, isUpdateCoef, ancUserTriggerSettings);
        TAG = "AncStageUpdateAncUserTriggerCoefRelay";
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 3604;
        mRelayRaceRespType = 91;
        mMode = 2;
        mMaxRetry = maxRetry;
        mIsRelay = true;

        mRole = AgentPartnerEnum.PARTNER;
        mIsUpdateCoef = isUpdateCoef;
        mAncUserTriggerSettings = ancUserTriggerSettings;
    }

    @Override
    public void genRacePackets() {
        if (mIsUpdateCoef) {
            payload = new byte[1 + 1 + 200];
            payload[0] = 0;
            payload[1] = mMode;
            payload[2] = 17;
            payload[3] = 2;
            payload[4] = 0;
            payload[5] = 0;
            payload[6] = 0;
            payload[7] = 18;
            payload[8] = (byte) 0xC0;
            payload[9] = 0;
            // the partner gets the coefficients of the side opposite to the agent
            if (gIsAgentRight) {
                // anc offset
                System.arraycopy(Converter.intToByteArray(mAncUserTriggerSettings.getLeftAncOffset()), 0, payload, 10, 4);
                System.arraycopy(mAncUserTriggerSettings.getLeftAncData(), 0, payload, 14, 188);
            } else {
                // anc offset
                System.arraycopy(Converter.intToByteArray(mAncUserTriggerSettings.getRightAncOffset()), 0, payload, 10, 4);
                System.arraycopy(mAncUserTriggerSettings.getRightAncData(), 0, payload, 14, 188);
            }
        } else {
            payload = new byte[1 + 1 + 8];
            payload[0] = 0;
            payload[1] = mMode;
            payload[2] = 19;
            payload[3] = 0;
            payload[4] = 0;
            payload[5] = 0;
            payload[6] = 0;
            payload[7] = 18;
            payload[8] = 0;
            payload[9] = 0;
        }

        // The inner packet carries id 3604, the value the constructors also put in mRelayRaceId,
        // and only the wrapped packet is queued and mapped.
        RacePacket racePacketInfo = createWrappedRelayPacket(
                new RacePacket(
                        (byte) 90,
                                3604,
                        payload
                        )
        );
        mCmdPacketQueue.offer(racePacketInfo);
        mCmdPacketMap.put(TAG, racePacketInfo);
    }
}
