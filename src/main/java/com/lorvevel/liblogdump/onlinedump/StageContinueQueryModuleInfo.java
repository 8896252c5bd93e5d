/*
 * Requests the next part of the module list with command 7690 and payload 0xff, then checks the
 * reply and passes its data to the listener manager. genRacePackets stores the command under TAG,
 * and the reply handler looks it up there, so the command must be generated first.
 */
package com.lorvevel.liblogdump.onlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageContinueQueryModuleInfo extends DumpStage {

    public StageContinueQueryModuleInfo(LorvevelDumpMgr dumpMgr) {
        super(dumpMgr);
        this.mRaceId = 7690;
        this.mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        // This stage and StageQueryModuleInfo use the same command id; only this payload byte
        // tells them apart.
        byte[] payload = new byte[]{(byte) 0xff};
        RacePacket cmd = new RacePacket((byte) 90, this.mRaceId, payload);
        this.mCmdPacketQueue.offer(cmd);
        this.mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int racdId, byte[] packet, byte isSuccess, int inType) {
        gLogger.d(TAG, "RACE_ONLINE_LOG_CONTINUE_QUERY_MODULE_INFO resp status: " + isSuccess);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if (isSuccess == 0) {
            // Four bytes of the declared length come before the data, which starts at offset 8.
            // For example, length 20 gives 16 data bytes and needs a packet of at least 24 bytes.
            int length = Converter.bytesToU16(packet[3], packet[2]);
            if (length < 4 || length - 4 > packet.length - 8) {
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
                return;
            }

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

            byte[] data = new byte[length - 4];
            System.arraycopy(packet, 8, data, 0, data.length);

            // A value of 0xf0 at offset 7 marks the last part of the module list.
            boolean isEnd = packet[7] == (byte) 0xf0;
            gLorvevelDumpListenerMgr.notifyUpdateModuleInfo(data, isEnd);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
