/*
 * Sends a command with no body asking the device to trigger a log dump, and marks that packet
 * Success or Error from the response status alone.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageTriggerLogDump extends DumpStage {

    String TAG = StageTriggerLogDump.class.getSimpleName();

    public StageTriggerLogDump(LorvevelDumpMgr mgr) {
        super(mgr);

        this.mRaceId = 0x1E03;
        mRaceRespType = 0x5B;
        mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {

        // No payload is passed, and the response handler below reads nothing but the status.
        RacePacket cmd = new RacePacket((byte) 0x5A, this.mRaceId);
        mCmdPacketQueue.offer(cmd);
        // Stored under TAG so parsePayloadAndCheckCompeted retrieves the same packet.
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "RACE_TRIGGER_LOG_DUMP resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Any nonzero status reports an error carrying the status value and marks the packet
        // Error.
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {

            gLorvevelDumpListenerMgr.notifyRespError(TAG, "status error: " + status);
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
