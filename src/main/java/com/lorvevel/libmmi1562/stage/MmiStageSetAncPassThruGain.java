/*
 * Sets an ANC pass-through gain and reports the gain echoed in the reply. The request payload is
 * five bytes: major id 0x00, sub id 0x0F, the gain as two bytes, and a sync mode fixed at 1. The
 * parser accepts a reply only if it carries the same race id and echoes 0x00 and 0x0F at bytes 6
 * and 7. It then reads the gain from bytes 8–9.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageSetAncPassThruGain extends MmiStage {
    short mGain = 0;
    private byte syncMode = 1;

    public MmiStageSetAncPassThruGain(LorvevelMmiMgr mgr, short gain) {
        super(mgr);
        mGain = gain;
        mRaceId = 3590;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = new byte[5];
        payload[0] = (byte) 0x00;// major cmd id
        payload[1] = (byte) 0x0F;// sub cmd id
        System.arraycopy(Converter.shortToBytes(mGain), 0, payload, 2, 2);// gain
        payload[4] = syncMode;

        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] racePkt, byte status, int type)
    {
        gLogger.d(TAG, "MmiStageSetAncPassThruGain resp packet: "
                + Converter.byte2HexStr(racePkt));

        RacePacket cmd = mCmdPacketMap.get(TAG);

        if ((raceId == mRaceId) && (racePkt[6] == 0x00) && (racePkt[7] == 0x0f))
        {
            short gain = Converter.bytesToShort(racePkt[9], racePkt[8]);
            gLorvevelMmiListenerMgr.notifySetAncPassThruGain(gain);

            // A matching reply always notifies listeners first. The status then decides Success or
            // NotSend, and mIsRespSuccess is not set on this path.
            if (status == 0) {
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
                cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }

        } else {

            // something wrong
            mIsRespSuccess = false;
            // Mismatched ids mark the stage failed with -1 and send no notification.
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);

        }
    }

}
