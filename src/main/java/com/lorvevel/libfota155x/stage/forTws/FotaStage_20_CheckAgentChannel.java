/*
 * Asks which side the agent earbud is on, with one command that has no payload. From a zero-status
 * response it reads the byte at offset 7 and stores the result through setAgentIsRight before
 * marking the packet Success. Any other status marks the packet NotSend and leaves the stored side
 * as it was.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_20_CheckAgentChannel extends FotaStage{

    public FotaStage_20_CheckAgentChannel(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "20_CheckAgentChannel";
        mRaceId =  3284;
        mFotaStageIndex = FotaStageEnum.CheckAgentChannel;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmdPacket;

        cmdPacket = new RacePacket((byte) 90, mRaceId, null);
        mCmdPacketQueue.offer(cmdPacket);
        // The packet is stored under TAG so parsePayloadAndCheckCompeted can update this same
        // object's status.
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int channel_type) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmdPacket = mCmdPacketMap.get(TAG);

        if (status == 0) {
            // The response must be at least 8 bytes long. A value of 0x01 means right, and every
            // other value, including 0x00, means not right.
            byte leftRight = packet[7];
            mOtaMgr.setAgentIsRight(leftRight == 0x01 ? true : false);
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }else{
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
