/*
 * Sets the ANC pass-through gain. genRacePackets queues one command made of a fixed two-byte
 * prefix followed by the gain. The response handler checks that the reply echoes that prefix, then
 * reports the returned gain to listeners and sets the status of the stored command.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageSetAncPassThruGain extends MmiStage{
    short mGain = 0;

    public MmiStageSetAncPassThruGain(LorvevelMmiMgr _aMgr, short _gain) {
        super(_aMgr);
        mGain = _gain;
        mRaceId = 3590;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = new byte[4];
        payload[0] = (byte)0;
        payload[1] = (byte)0xf;
        // The gain fills bytes 2 and 3, so the payload is always four bytes long.
        System.arraycopy(Converter.shortToBytes(mGain),0, payload, 2, 2);
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageSetAncPassThruGain resp packet: "+Converter.byte2HexStr(packet));

        RacePacket cmd = mCmdPacketMap.get(TAG);

        // A reply with another race id or a different prefix marks the command NotSend and sets
        // the failure flag and a status code of -1.
        if(raceId == mRaceId && (packet[6] == (byte)0) && (packet[7] == (byte)0xf)) {
            // Bytes 8 and 9 are passed to bytesToShort in reverse order, and listeners are
            // notified even when status is nonzero.
            short _gain = Converter.bytesToShort(packet[9], packet[8]);
            gLorvevelMmiListenerMgr.notifySetAncPassThruGain(_gain);
            if(status == 0x0) cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            else cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);

        }
        else{
            mIsRespSuccess = false;
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
