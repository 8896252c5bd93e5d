/*
 * Reads the IR on/off setting with the same query shape as the touch query: a two-byte id, then a
 * two-byte length of 1. The response must be exactly nine bytes, and the short from bytes 7 and 6
 * must be 1. Otherwise mIsRespSuccess becomes false, mStatusCode becomes -1 and the packet is
 * marked NotSend. On success, byte 8 goes to notifyIrOnOff.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Get the IR on/off status.Ref RACE command: 0x0A00
 */
public class MmiStage_IR_GetOnOff extends MmiStage {

    public MmiStage_IR_GetOnOff(LorvevelMmiMgr mgr) {
        super(mgr);
        super.TAG = "MmiStage_IR_GetOnOff";
        super.mRaceId = 2560;
        super.mRaceRespType = 91;
        this.mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        byte query_id[] = Converter.shortToBytes((short) -3344); // 0xF2F0
        byte query_len[] = Converter.shortToBytes((short) 1);
        // Id bytes then length bytes, each pair in the order Converter.shortToBytes returns.
        byte[] payload = {query_id[0], query_id[1], query_len[0], query_len[1]};

        RacePacket cmdPacket = new RacePacket((byte) 90, 2560, payload);
        super.mCmdPacketQueue.offer(cmdPacket);
        super.mCmdPacketMap.put(this.TAG, cmdPacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int raceType) {
        gLogger.d(TAG, "MmiStage_IR_GetOnOff resp packet: " + Converter.byte2HexStr(payload));

        RacePacket cmdPacket = this.mCmdPacketMap.get(this.TAG);
        // statusCode and raceId are not checked; a response is judged only by its length and
        // length field.
        if (payload.length != 9) {
            this.mIsRespSuccess = false;
            this.mStatusCode = -1;
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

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

        // Byte 8 is passed through unchanged, so the listener may receive any byte value, not only
        // 0 or 1.
        byte onOff = payload[8];
        gLorvevelMmiListenerMgr.notifyIrOnOff(onOff);
    }

}
