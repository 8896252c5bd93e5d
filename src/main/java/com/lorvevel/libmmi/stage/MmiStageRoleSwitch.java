/*
 * Sends a payload-less role switch request and marks it by response status. genRacePackets queues
 * the request and stores it under this class's own TAG constant, which the handler uses to find it
 * again.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageRoleSwitch extends MmiStage {

    /**
     * This private static field hides the inherited TAG, so both map accesses in this class use
     * this value.
     */
    private final static String TAG = "MmiStageRoleSwitch";

    public MmiStageRoleSwitch(LorvevelMmiMgr p_mgr) {
        super(p_mgr);

        mRaceId = 3287;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // A zero status marks Success and anything else NotSend; nothing is reported to listeners.
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
