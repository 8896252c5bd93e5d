/*
 * Builds a command carrying one side's offset and 188-byte data block from AncUserTriggerSettings,
 * or a short command without them, and checks the reply. genRacePackets fills the payload field,
 * queues the packet and maps it under TAG. parsePayloadAndCheckCompeted finds that packet by the
 * same key to mark it Success or NotSend.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

public class AncStageUpdateAncUserTriggerCoef extends AncStage {
    public AncStageUpdateAncUserTriggerCoef(LorvevelAncMgr ancMgr, int maxRetry, boolean isUpdateCoef) {
        super(ancMgr);
        // basic info
        TAG = "AncStageUpdateAncUserTriggerCoef";
        mRaceId = 3604;
        mRaceRespType = 91;
        mMode = 2;
        mMaxRetry = maxRetry;
        mRole = AgentPartnerEnum.AGENT;
        mIsUpdateCoef = isUpdateCoef;
    }

    /**
     * When isUpdateCoef is true, this constructor is required, because the three-argument form
     * leaves mAncUserTriggerSettings null.
     */
    public AncStageUpdateAncUserTriggerCoef(LorvevelAncMgr ancMgr, int maxRetry, boolean isUpdateCoef, AncUserTriggerSettings ancUserTriggerSettings) {
        super(ancMgr);
        // basic info
        TAG = "AncStageUpdateAncUserTriggerCoef";
        mRaceId = 3604;
        mRaceRespType = 91;
        mMode = 2;
        mMaxRetry = maxRetry;
        mRole = AgentPartnerEnum.AGENT;
        mIsUpdateCoef = isUpdateCoef;
        mAncUserTriggerSettings = ancUserTriggerSettings;
    }

    byte[] payload;
    protected byte mMode;
    AgentPartnerEnum mRole;
    boolean mIsUpdateCoef;
    AncUserTriggerSettings mAncUserTriggerSettings;
    @Override
    public void genRacePackets() {
        // With coefficients the payload is 202 bytes: ten header bytes, a four-byte offset at
        // index 10 and 188 data bytes at 14 (10 + 4 + 188 = 202). Without them, only the ten
        // header bytes are sent.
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
            // the agent sends the coefficients of its own side
            if (gIsAgentRight) {
                // anc offset
                System.arraycopy(Converter.intToByteArray(mAncUserTriggerSettings.getRightAncOffset()), 0, payload, 10, 4);
                // arraycopy throws if the chosen side's data holds fewer than 188 bytes, and bytes
                // past 188 are not sent.
                System.arraycopy(mAncUserTriggerSettings.getRightAncData(), 0, payload, 14, 188);
            } else {
                // anc offset
                System.arraycopy(Converter.intToByteArray(mAncUserTriggerSettings.getLeftAncOffset()), 0, payload, 10, 4);
                System.arraycopy(mAncUserTriggerSettings.getLeftAncData(), 0, payload, 14, 188);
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

        RacePacket racePacketInfo = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(racePacketInfo);
        // The response handler finds this packet again through this map entry.
        mCmdPacketMap.put(TAG, racePacketInfo);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte statusCode, int raceType) {
        gLogger.d(TAG, "resp status: " + statusCode);
        RacePacket target = mCmdPacketMap.get(TAG);
        if (statusCode != 0) {
            target.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        byte ancMode = payload[7];
        gLogger.d(TAG, "mode = " + ancMode);
        // A reply whose byte 7 differs from mMode returns without changing the packet status, so
        // the packet is left neither Success nor NotSend.
        if (ancMode != mMode) {
            gLogger.d(TAG, "expected mode = " + mMode);
            return;
        }

        // Byte 8 of the reply goes into a static field that is shared by every user of
        // AncUserTriggerUtils.
        AncUserTriggerUtils.gAncUserTriggerFilterIndex = payload[8];
        mStatusCode = 0;
        target.setPacketStatusEnum(PacketStatusEnum.Success);
    }
}
