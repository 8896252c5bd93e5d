/*
 * Stage that turns ANC on with one 0x0E06 command whose payload is {0, 0x0A, filter, 0, 1}. The
 * filter comes from AncUserTriggerUtils.gAncUserTriggerFilterIndex or from the constructor
 * argument. A reply with status 0 marks the packet Success and notifies the listeners that ANC is
 * on.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

import java.io.ByteArrayOutputStream;

public class AncStageAncOn extends AncStage {
    /**
     * Stored as a byte, so a filter value above 255 keeps only its low 8 bits.
     */
    private byte mFilter;

    public AncStageAncOn(LorvevelAncMgr mmi) {
        super(mmi);
        // This equals the simple class name the base constructor already set, so both constructors
        // use the same map key.
        super.TAG = "AncStageAncOn";
        mRaceId = 0x0E06;
        mRaceRespType = 0x5B;
        mFilter = (byte) AncUserTriggerUtils.gAncUserTriggerFilterIndex;
    }

    public AncStageAncOn(LorvevelAncMgr mmi, int filter) {
        super(mmi);
        mRaceId = 0x0E06;
        mRaceRespType = 0x5B;
        mFilter = (byte) filter;
    }

    @Override
    public void genRacePackets(){

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0);
        bos.write(0x0A);
        // ByteArrayOutputStream.write keeps the low 8 bits, so a negative mFilter is written as
        // its unsigned byte.
        bos.write(mFilter);
        bos.write(0);
        bos.write(1);
        byte[] payload = bos.toByteArray();

        RacePacket cmd = new RacePacket((byte)0x5A, mRaceId, payload);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(super.TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        RacePacket cmd = mCmdPacketMap.get(super.TAG);

        final int index = 7;
        // If byte 7 is not 0x0A, the packet is marked NotSend but the status is forced to 0.
        // handleResp then counts the reply as successful, while isCompleted stays false until a
        // matching reply arrives.
        if (packet[index] != 0x0A) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = true;
            mStatusCode = 0;
            return;
        }

        gLogger.d(super.TAG, "resp status: " + status);
        if (status == (byte) 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
            // Listeners hear about ANC turning on only on this status-0 path.
            gLorvevelAncListenerMgr.notifyAncTurnOn((byte)0x00);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
