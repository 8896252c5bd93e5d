/*
 * Asks one earbud for its battery level and decides whether flashing may go ahead.
 * parsePayloadAndCheckCompeted reads role and level at bytes 7 and 8 and compares the level with
 * the manager's threshold. Below it, flash is blocked and the stage gets BATTERY_LEVEL_LOW, and
 * the level is reported to the manager in either case.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdTwsGetBattery;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_00_TwsGetBatery extends FotaStage {
    private static final String TAG = "FotaStage_00_TwsGetBatery";

    private static final int BATTERY_THRD = 70;

    private byte mAgentOrClient = 0;
    private byte mBatterLevel = 0;

    public FotaStage_00_TwsGetBatery(LorvevelRaceOtaMgr otaMgr, byte agentOrClient) {
        super(otaMgr);
        mAgentOrClient = agentOrClient;
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = {mAgentOrClient};
        RacePacket cmdPacket = new RaceCmdTwsGetBattery(payload);
        mRaceId = cmdPacket.getRaceId();
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packets, byte status, int raceType) {
        // Unlike the other stages here, this one does not check the reply type before reading the
        // status.
        gLogger.d(TAG, "resp status: " + status);
        if (status != 0) {
            return false;
        }

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        if (racePacket.isRespStatusSuccess()) {
            return false;
        }

        racePacket.setIsRespStatusSuccess();

        byte offset = 7;
        byte agentOrClient = packets[offset++];
        byte batteryStatus = packets[offset++];

        // The level is compared unsigned; for example 60 against a threshold of 70 blocks
        // flashing, while 70 allows it.
        if ((batteryStatus & 0xFF) < mOtaMgr.getBatteryThrd()) {
            mOtaMgr.setFlashOperationAllowed(false);
            mIsErrorOccurred = true;
            // Even with the error set, the method still returns true because a valid reply was
            // parsed.
            mErrorCode = LorvevelFotaErrorEnum.BATTERY_LEVEL_LOW;
        } else {
            mOtaMgr.setFlashOperationAllowed(true);
        }

        // The log prints the signed byte, while the manager gets the unsigned value from 0 to 255.
        gLogger.d(TAG, String.format("agentOrClient: %d, batteryStatus: %d", agentOrClient, batteryStatus));

        mOtaMgr.notifyBatteryStatus(agentOrClient, (batteryStatus & 0xFF));

        return true;
    }
}
