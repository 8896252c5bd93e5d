/*
 * Stage that turns ANC off with a single 0x0E06 command whose payload is {0, 0x0B, 1}. A reply
 * with status 0 marks that packet Success, which lets isCompleted return true.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

import java.io.ByteArrayOutputStream;

public class AncStageAncOff extends AncStage {
    public AncStageAncOff(LorvevelAncMgr mmi) {
        super(mmi);
        mRaceId = 0x0E06;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets(){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0);
        bos.write(0x0B);
        bos.write(1);
        byte[] payload = bos.toByteArray();

        // The packet is stored under TAG. Generating again replaces the map entry but adds another
        // packet to the queue.
        RacePacket cmd = new RacePacket((byte)0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(super.TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        final int index = 7;
        // Replies whose byte 7 is not 0x0B leave the packet's state unchanged.
        if (packet[index] != 0x0B) {
            return;
        }
        gLogger.d(super.TAG, "AncStageAncOff resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(super.TAG);
        if (status == (byte) 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            // NotSend lets isRetryUpToLimit queue the packet again.
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
