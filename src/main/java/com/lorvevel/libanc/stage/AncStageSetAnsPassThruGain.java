/*
 * Sets a pass-through gain with a four-byte 0xE06 command, a fixed 0x00, 0x0F header followed by
 * the gain, and reports the gain echoed in the reply.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageSetAnsPassThruGain extends AncStage{

    /**
     * Overwritten by the constructor argument before any packet is built.
     */
    short mGain = 0;
    public AncStageSetAnsPassThruGain(LorvevelAncMgr mLorvevelAncMgr, short gain) {
        super(mLorvevelAncMgr);
        TAG = "AncStageSetAncPassThruGain";
        mGain = gain;
        mRaceId = 0xe06;
        mRaceRespType = 0x5b;
    }

    @Override
    public void genRacePackets() {
        byte[] mPayload = new byte[4];
        mPayload[0] = 0x00;
        mPayload[1] = 0x0f;
        // The two bytes from Converter.shortToBytes fill payload bytes 2-3 after the header.
        System.arraycopy(Converter.shortToBytes(mGain), 0, mPayload, 2, 2);
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, mPayload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, " resp packet: " + Converter.byte2HexStr(packet));
        if (raceId != mRaceId)
            return;

        // Reply bytes 6 and 7 must echo the 0x00, 0x0F header; there is no length check, and the
        // success path reads up to byte 9.
        if (packet[6] != 0x00)
            return;

        if (packet[7] != 0x0f)
            return;

        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
            // The notified gain is the value in reply bytes 8-9, not mGain.
            short gain = Converter.bytesToShort(packet[9], packet[8]);
            gLorvevelAncListenerMgr.notifySetAncPassThruGain(gain);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
