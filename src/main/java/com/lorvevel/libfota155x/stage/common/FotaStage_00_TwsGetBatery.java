/*
 * Queries one role's battery level with a single command and turns a valid reply into a go or
 * no-go for flashing. genRacePackets queues the packet and files it under TAG, which is how
 * parsePayloadAndCheckCompeted finds it again to mark it Success or NotSend. A valid reply sets
 * the manager's flash-permission flag either way, and listeners get the role and level whether or
 * not the level passed.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

/**
 * Reads the battery level of the agent or the partner (0x0CD6) and checks it against the
 * manager's threshold; a lower level stops the flow with BATTERY_LOW and forbids flash operations.
 */
public class FotaStage_00_TwsGetBatery extends FotaStage {
    private byte mAgentOrClient;

    public FotaStage_00_TwsGetBatery(LorvevelRaceOtaMgr otaMgr, byte agentOrClient) {
        super(otaMgr);
        TAG = "00_TwsGetBatery";
        mRaceId = 0x0CD6;
        mRaceRespType = 0x5D;
        // The role byte passed in is the whole payload, so one class serves both agent and
        // partner.
        mAgentOrClient = agentOrClient;
        mFotaStageIndex = FotaStageEnum.GetBattery;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, new byte[]{mAgentOrClient});
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Index 8 must exist, so anything under 9 bytes or with a nonzero status leaves the packet
        // NotSend and reads no level.
        if (status != 0 || packet.length < 9) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        // Reply: [7] role, [8] level in percent.
        byte role = packet[7];
        // Masking reads the byte as 0..255, so 0xC8 becomes 200 rather than -56.
        int level = packet[8] & 0xFF;
        gLogger.d(TAG, "role: " + role + ", battery: " + level);
        // The comparison is strict: with a threshold of 30, a level of 30 passes and 29 raises
        // BATTERY_LOW.
        if (level < mOtaMgr.getBatteryThrd()) {
            mOtaMgr.setFlashOperationAllowed(false);
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.BATTERY_LOW;
        } else {
            mOtaMgr.setFlashOperationAllowed(true);
        }
        gLorvevelFotaListenerMgr.notifyBatteryStatus(role, level);
    }
}
