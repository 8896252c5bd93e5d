/*
 * Reads the audio path by querying module 0x000a with command 2305. A response counts only when
 * its id matches, packet[8] is 0 and bytes 6 and 7 decode to this module. packet[9] is then
 * reported as the audio path and the packet is marked Success.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAudioPath extends MmiStage {

    final short MODULE_ID = 0x000a;

    public MmiStageGetAudioPath(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 2305;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        byte[] moduleId = Converter.shortToBytes(MODULE_ID);
        RacePacket cmd = new RacePacket((byte) 90,
                mRaceId, moduleId);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageGetAudioPath resp packet: " + Converter.byte2HexStr(packet));
        if(raceId != mRaceId)
            return;
        if(packet[8] != (byte) 0x00)
            return;
        short id = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "module id = " + id);
        if(id != MODULE_ID)
            return;

        // The status byte is not checked; passing the three filters above is enough for success.
        byte audioPath = packet[9];
        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        gLorvevelMmiListenerMgr.notifyAudioPath(audioPath);
    }
}
