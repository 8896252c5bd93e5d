/*
 * Builds one 0x5A command whose payload is the two bytes of MmiStageGetGameMode.MODULE_ID,
 * followed by 1 to enable or 0 to disable, then queues it and files it in the map under TAG. A
 * zero reply status marks that packet Success and notifies listeners; any other status marks it
 * NotSend.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Turns game mode on or off through the module set command 0x0900 (module, then 1 or 0); the
 * status comes back at [8].
 */
public class MmiStageSetGameMode extends MmiStage {
    private final boolean mIsEnabled;

    public MmiStageSetGameMode(LorvevelMmiMgr mgr, boolean isEnabled) {
        super(mgr);
        mRaceId = 0x0900;
        mRaceRespType = 0x5B;
        mIsEnabled = isEnabled;
    }

    @Override
    public void genRacePackets() {
        byte[] module = Converter.shortToBytes(MmiStageGetGameMode.MODULE_ID);
        byte[] payload = {module[0], module[1], (byte) (mIsEnabled ? 1 : 0)};
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status != 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        // The listeners get the state that was requested, not a state read back from the reply.
        gLorvevelMmiListenerMgr.notifyGameModeStatueChanged(mIsEnabled);
    }
}
