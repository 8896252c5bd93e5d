/*
 * Starts a query for the module list with command 7690 and payload 0x00, checks the reply's
 * declared length, and passes the data and an end flag to the listener manager. Later parts are
 * fetched by StageContinueQueryModuleInfo. The reply handler finds its command under TAG, so
 * genRacePackets must run first.
 */
package com.lorvevel.liblogdump.onlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageQueryModuleInfo extends DumpStage {

    public StageQueryModuleInfo(LorvevelDumpMgr dumpMgr) {
        super(dumpMgr);
        this.mRaceId = 7690;
        this.mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        // The 0x00 payload starts a new query; 0xff in StageContinueQueryModuleInfo asks for the
        // next part.
        byte[] payload = new byte[]{(byte) 0x00};
        RacePacket cmd = new RacePacket((byte) 90, this.mRaceId, payload);
        this.mCmdPacketQueue.offer(cmd);
        this.mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int racdId, byte[] packet, byte isSuccess, int inType) {
        gLogger.d(TAG, "RACE_ONLINE_LOG_QUERY_MODULE_INFO resp status: " + isSuccess);
        RacePacket cmd = mCmdPacketMap.get(TAG);

        if (isSuccess == 0) {
            // The length field includes four bytes before the data at offset 8. For example,
            // length 4 passes the check and delivers an empty array.
            int length = Converter.bytesToU16(packet[3], packet[2]);
            if (length < 4 || length - 4 > packet.length - 8) {
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
                return;
            }

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

            byte[] data = new byte[length - 4];
            System.arraycopy(packet, 8, data, 0, data.length);

            // The caller uses this flag to decide whether to send a continue request.
            boolean isEnd = packet[7] == (byte) 0xf0;
            gLorvevelDumpListenerMgr.notifyUpdateModuleInfo(data, isEnd);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
