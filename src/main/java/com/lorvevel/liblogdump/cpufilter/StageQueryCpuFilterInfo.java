/*
 * Asks the device for one CPU's filter settings, sending the CPU id as a one-byte payload. On a
 * zero status it reports the returned CPU id, on/off bit and level to the listeners. The packet
 * stored under TAG is marked Success or Error from the status.
 */
package com.lorvevel.liblogdump.cpufilter;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageQueryCpuFilterInfo extends DumpStage {

    private byte mCpuId = 0x00;

    public StageQueryCpuFilterInfo(LorvevelDumpMgr mgr, byte cpuid) {
        super(mgr);
        mRaceId = 7692;
        mRaceRespType = 91;
        mCpuId = cpuid;
        mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = new byte[1];
        payload[0] = mCpuId;
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "RACE_ONLINE_LOG_QUERY_CPU_FILTER_INFO resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if(status == 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            byte cpuId = packet[7];
            byte filterInfo = packet[8];

            // Level is bits 0-1 and on/off is bit 4 of byte 8; e.g. 0x12 gives level 2 and onOff
            // 1.
            byte level = (byte) ((byte) filterInfo & 0x03);
            byte onOff = (byte) (((byte) filterInfo & 0x10) >> 4);

            gLorvevelDumpListenerMgr.notifyCpuFilterInfo(cpuId, onOff, level);
        }  else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
