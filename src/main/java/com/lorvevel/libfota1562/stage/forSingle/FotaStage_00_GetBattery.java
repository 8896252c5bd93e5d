/*
 * Reads one earbud's battery level, the agent's by default, and gates flashing on it. A level
 * under the manager's threshold clears mIsFlashOperationAllowed and marks the stage failed with
 * BATTERY_LOW; otherwise the flag is set. In both cases listeners receive the role and the level.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.forTws.RaceCmdTwsGetBattery;

/**
 * Reads the battery level (0x0CD6) and checks it against the threshold of the running flow; a
 * lower level stops the flow with BATTERY_LOW and forbids flash operations.
 */
public class FotaStage_00_GetBattery extends FotaStage {
    /**
     * Role id sent as the only payload byte and reported to listeners with the level.
     */
    protected byte mAgentOrClient = AgentPartnerEnum.AGENT.getId();

    public FotaStage_00_GetBattery(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "00_GetBattery";
        mRaceId = 0x0CD6;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.GetBattery;
    }

    @Override
    public void genRacePackets() {
        placeCmd(new RaceCmdTwsGetBattery(new byte[]{mAgentOrClient}));
    }

    @Override
    public PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // A failed status, or a reply too short to hold the level at index 8, marks the command
        // NotSend for a retry and leaves the flash flag untouched.
        if (status != 0 || packet.length < 9) {
            return updatePacketStatus((byte) 1);
        }
        // Reply: [7] role, [8] level in percent.
        int level = packet[8] & 0xFF;
        if (level < mOtaMgr.getBatteryThreshold()) {
            mOtaMgr.mIsFlashOperationAllowed = false;
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.BATTERY_LOW;
        } else {
            mOtaMgr.mIsFlashOperationAllowed = true;
        }
        gLorvevel1562FotaListenerMgr.notifyBatteryStatusReceived(mAgentOrClient, level);
        // Status is 0 here, so the command is marked Success even when the level is too low; that
        // failure travels through mIsErrorOccurred instead.
        return updatePacketStatus(status);
    }
}
