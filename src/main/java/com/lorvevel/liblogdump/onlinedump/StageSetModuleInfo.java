/*
 * Sets the log filter for one module on one CPU with command 7691. The on/off flag and the level
 * are packed into a single byte. The reply handler only records success or error on the command
 * that genRacePackets stored under TAG.
 */
package com.lorvevel.liblogdump.onlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageSetModuleInfo extends DumpStage {
    /**
     * Values are sent as given; none of them are checked here.
     */
    byte mCpu;
    byte mModuleid;
    byte mOnoff;
    byte mLevel;

    public StageSetModuleInfo(LorvevelDumpMgr dumpMgr, byte cpu, byte moduleid,
                                  byte onoff, byte level) {
        super(dumpMgr);
        this.mRaceId = 7691;
        this.mRaceRespType = 91;
        mCpu = cpu;
        mModuleid = moduleid;
        mOnoff = onoff;
        mLevel = level;
    }

    @Override
    public void genRacePackets() {
        // The on/off flag goes in the high nibble and the level in the low nibble: on/off 1 and
        // level 3 give 0x13. The level must be 0 to 15, because it is not masked; larger or
        // negative values overwrite the flag bits.
        byte filterInfo = (byte) (mOnoff << 4 | mLevel);
        byte[] payload = new byte[]{mCpu, mModuleid, filterInfo};
        RacePacket cmd = new RacePacket((byte) 90, this.mRaceId, payload);
        this.mCmdPacketQueue.offer(cmd);
        this.mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int racdId, byte[] packet, byte isSuccess, int inType) {
        // The reply carries only a status, so no payload is read.
        gLogger.d(TAG, "RACE_ONLINE_LOG_SET_MODULE_INFO resp status: " + isSuccess);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if (isSuccess == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
