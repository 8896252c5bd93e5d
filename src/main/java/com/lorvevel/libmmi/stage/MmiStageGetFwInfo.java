/*
 * Reads NV key 0xF500 and reports two 20-byte text fields, a company name and a model name,
 * through notifyFwInfo for mRole. genRacePackets builds the request with genReadNvKeyPacket and
 * stores it under TAG, and parsePayloadAndCheckCompeted marks that packet Success once a matching
 * response arrives. The relay subclass changes mRole and the request but reuses this parser.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetFwInfo extends MmiStage {

    protected int mNvKeyID = 0xF500;
    protected AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;

    public MmiStageGetFwInfo(LorvevelMmiMgr lorvevelMmiMgr) {
        super(lorvevelMmiMgr);
    }

    @Override
    public void genRacePackets() {

        RacePacket pkt = genReadNvKeyPacket(Converter.shortToBytes((short) mNvKeyID));
        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int raceType) {

        if (payload.length < 4) {
            return;
        }
        // Bytes 2 and 3 hold the record length, with byte 3 passed as high; any length other than
        // 44 is ignored and leaves the packet status untouched.
        int dataHigh = payload[3];
        int dataLow = payload[2];
        int length = Converter.bytesToShort((byte) dataHigh,
                (byte) dataLow);
        gLogger.d(TAG, "resp length: " + length);
        if (length != 44) {
            return;
        }

        RacePacket pkt = mCmdPacketMap.get(TAG);

        if (length > 40) {
            // company name and model name, 20 bytes each
            byte[] company_name_hex = Arrays.copyOfRange(payload, 8, 28);
            byte[] model_name_hex = Arrays.copyOfRange(payload, 28, 48);

            String company_name_str = Converter.hexToAsciiString(company_name_hex);
            String model_name_str = Converter.hexToAsciiString(model_name_hex);

            mIsRespSuccess = true;
            mStatusCode = 0;
            pkt.setPacketStatusEnum(PacketStatusEnum.Success);

            gLorvevelMmiListenerMgr.notifyFwInfo(mRole, company_name_str, model_name_str);

        } else {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }

}
