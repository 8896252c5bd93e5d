/*
 * Reads an NV key from the device through the base class's read-NV-key packet and passes a string
 * decoded from the reply to the app listener. The key id is sent as two bytes. The reply length is
 * rebuilt from bytes 2 and 3, and only replies longer than 40 bytes are decoded.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class FotaStage_00_GetModelName extends FotaStage {
    private int mNvKeyID = 62720;

    public FotaStage_00_GetModelName(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        TAG = "00_GetModelName";
        mFotaStageIndex = FotaStageEnum.GetModelName;
    }

    @Override
    public void genRacePackets() {
        // 62720 is 0xF500, which is negative as a signed short; the cast keeps the bit pattern, so
        // the same two bytes are sent.
        byte[] payload = Converter.shortToBytes((short)mNvKeyID);

        RacePacket command = genReadNvKeyPacket(payload);

        mCmdPacketQueue.offer(command);
        mCmdPacketMap.put(TAG, command);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int race_id, byte[] response_packet, byte status_code, int race_type) {
        // The length is built from reply bytes 3 and 2, passed in that argument order.
        int respLength = Converter.bytesToShort(response_packet[3], response_packet[2]);
        gLogger.d(TAG, "resp length: " + respLength);

        RacePacket cmdPkt = mCmdPacketMap.get(TAG);

        // A length above 40 is required because two 20-byte fields, at offsets 8 to 27 and 28 to
        // 47, are copied. The string sent to the listener is decoded from the second field.
        // Besides the packet status, success also sets mIsRespSuccess and mStatusCode.
        if(respLength > 40) {
            byte[] model_name_hex = Arrays.copyOfRange(response_packet, 8, 28);
            byte[] customized_hex = Arrays.copyOfRange(response_packet, 28, 48);
            String model_name_str = Converter.hexToAsciiString(customized_hex);

            gLorvevelFotaListenerMgr.notifyModelName(model_name_str);

            mIsRespSuccess = true;
            mStatusCode = 0;
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
        }
        else {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend); // error response, resend
        }
    }
}
