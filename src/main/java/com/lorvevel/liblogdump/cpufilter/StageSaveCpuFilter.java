/*
 * Sends one command with no payload and marks it Success when the response status is zero, Error
 * otherwise; no response data is read.
 */
package com.lorvevel.liblogdump.cpufilter;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageSaveCpuFilter extends DumpStage {


    public StageSaveCpuFilter(LorvevelDumpMgr mgr) {
        super(mgr);
        mRaceId = 7694;
        mRaceRespType = 91;
        mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        // The command is also stored under TAG so the response handler can find and mark the same
        // packet.
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "RACE_ONLINE_LOG_SAVE_CPU_FILTER resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if(status == 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        }  else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
