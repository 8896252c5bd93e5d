package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Reads the game mode state through the module status query 0x0901: the reply carries the module
 * at [6..7], the status at [8] and the state (0 off, 1 on) at [9].
 */
public class MmiStageGetGameMode extends MmiStage {
    static final short MODULE_ID = 0x0009;

    public MmiStageGetGameMode(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0901;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, Converter.shortToBytes(MODULE_ID));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status != 0 || packet.length < 10 || Converter.bytesToShort(packet[7], packet[6]) != MODULE_ID) {
            mStatusCode = status != 0 ? status : -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        gLorvevelMmiListenerMgr.notifyGameModeState(packet[9]);
    }
}
