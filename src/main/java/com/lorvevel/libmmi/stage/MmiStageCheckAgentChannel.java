/*
 * Asks the device, with command 3284 and no payload, which side the agent is on. A successful
 * answer is stored in gIsAgentRight and passed to the manager.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

public class MmiStageCheckAgentChannel extends MmiStage {

    /**
     * Shadows the inherited TAG for logging only; the packet map uses the same string literal in
     * both methods, so the lookup finds the queued packet.
     */
    private final static String TAG = "MmiStageCheckAgentChannel";


    public MmiStageCheckAgentChannel(LorvevelMmiMgr mgr){
        super(mgr);
        mRaceId = 3284;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {

        RacePacket cmd = new RacePacket((byte) 90,
                mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put("MmiStageCheckAgentChannel", cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // Only responses of type 91 are handled; any other type leaves the packet status
        // unchanged.
        if(raceType != 91)
            return;
        gLogger.d(TAG, "resp status: " + status);

        RacePacket cmd = mCmdPacketMap.get("MmiStageCheckAgentChannel");
        if (status == (byte) 0x0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            // A value of 1 means right; any other value, including 0, sets false.
            byte leftRight = packet[7];
            gIsAgentRight = (leftRight == 0x1);

            mMmiMgr.setAgentIsRight(gIsAgentRight);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
