/*
 * Reads the touch on/off setting by queuing a four-byte query made of an id and a length of 1,
 * then reports the response's last byte to the listener. statusCode is not consulted; a response
 * is accepted only by its shape. Any rejected response sets mIsRespSuccess false, sets mStatusCode
 * to -1 and marks the packet NotSend. mFlagStopWhenFail is set true in the constructor.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Get the touch on/off status.Ref RACE command: 0x0A00
 */
public class MmiStage_GetTouchOnOff extends MmiStage {

    public MmiStage_GetTouchOnOff(LorvevelMmiMgr mgr) {
        super(mgr);
        super.TAG = "MmiStage_GetTouchOnOff";
        super.mRaceId = 2560;
        super.mRaceRespType = 91;
        this.mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        byte query_id[] = Converter.shortToBytes((short) -3341); // 0xF2F3
        byte query_len[] = Converter.shortToBytes((short) 1);
        // The payload is the two id bytes followed by the two length bytes, each pair in the order
        // Converter.shortToBytes returns.
        byte[] payload = {query_id[0], query_id[1], query_len[0], query_len[1]};

        // Race id 2560 is written literally here, the same value the constructor puts in mRaceId.
        RacePacket cmdPacket = new RacePacket((byte) 90, 2560, payload);
        super.mCmdPacketQueue.offer(cmdPacket);
        super.mCmdPacketMap.put(this.TAG, cmdPacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int raceType) {
        gLogger.d(TAG, "MmiStage_GetTouchOnOff resp packet: " + Converter.byte2HexStr(payload));

        RacePacket cmdPacket = this.mCmdPacketMap.get(this.TAG);
        // A nine-byte payload leaves index 8 as the only byte after the length field at bytes 6
        // and 7.
        if (payload.length != 9) {
            this.mIsRespSuccess = false;
            this.mStatusCode = -1;
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // The short is built from byte 7 and byte 6, in that argument order. It must be 1 to match
        // the single value byte at index 8.
        if(Converter.bytesToShort(payload[7], payload[6]) != 1){
            this.mIsRespSuccess = false;
            this.mStatusCode = -1;
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        // successfully on resp
        cmdPacket.setPacketStatusEnum(PacketStatusEnum.Success);
        this.mIsRespSuccess = true;
        this.mStatusCode = 0;

        byte onOff = payload[8];

        gLorvevelMmiListenerMgr.notifyTouchOnOff(onOff);
    }
}
