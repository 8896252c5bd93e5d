/*
 * Queries a find-me state and reports it. genRacePackets queues a payload-less request under TAG.
 * On a zero status the response handler marks it Success and passes byte 7 to listeners; otherwise
 * it marks NotSend and reports nothing.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageQueryFindMeState extends MmiStage {

    public MmiStageQueryFindMeState(LorvevelMmiMgr p_mgr) {
        super(p_mgr);
        mRaceId = 11264;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        gLogger.d(TAG, "RACE_FIND_ME_QUERY_STATE resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            byte state = payload[7];
            gLorvevelMmiListenerMgr.notifyFindMeState(state);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
