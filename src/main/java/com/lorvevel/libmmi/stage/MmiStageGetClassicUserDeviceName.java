/*
 * Reads the user device name from NV ID 0xF203 and reports it as text for the agent, or for the
 * partner when mIsRelay is set. Request and response layout match the classic address stage: one
 * 0x0A00 read of up to 100 bytes, a length in bytes 6 and 7, and data from byte 8. Unlike the
 * address stage, an empty record still counts as success.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetClassicUserDeviceName extends MmiStage {

    protected short mTargetNvID = (short) 0xF203;

    public MmiStageGetClassicUserDeviceName(LorvevelMmiMgr lorvevelMmiMgr) {
        super(lorvevelMmiMgr);
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte[] idTmp = Converter.shortToBytes(mTargetNvID);
        short queryLengthShort = 100;
        byte[] queryLengthByte = Converter.shortToBytes(queryLengthShort);
        // NV ID followed by the maximum length to read
        byte[] id = new byte[] {
                idTmp[0], idTmp[1],
                queryLengthByte[0], queryLengthByte[1]
        };

        RacePacket pkt = new RacePacket((byte) 0x5A,
                0x0A00, id);

        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int raceType) {
        gLogger.d(TAG, "GetUserDeviceName "+(mIsRelay ? "Relay" : "")+ " resp packet: " + Converter.byte2HexStr(payload));

        if (raceId != 0x0A00) return;
        if (payload.length < 8) {
            return;
        }

        int dataHigh = payload[7];
        int dataLow = payload[6];
        int length = Converter.bytesToShort((byte) dataHigh,
                (byte) dataLow);
        gLogger.d(TAG, "GetUserDeviceName "+(!mIsRelay ? "" : "Relay")+ " resp length: " + length);
        // A negative length leaves the packet status untouched and sends nothing.
        if (length < 0) {
            return;
        }
        // Clamped to the bytes after the 8-byte header; a declared 30 in a 20-byte payload yields
        // 12.
        length = Math.min(length, payload.length - 8);

        RacePacket pkt = mCmdPacketMap.get(TAG);

        // Stays empty when length is 0, and that empty name is still reported with success.
        String name = "";

        if (length != 0) {
            byte[] target = Arrays.copyOfRange(payload, 8, 8 + length);

            try {
                name = new String(target, "UTF-8");
            } catch (Exception e) {
                gLogger.e(e);
                // If the UTF-8 decode throws, the bytes are converted with hexToAsciiString
                // instead.
                name = Converter.hexToAsciiString(target);
            }
        }

        gLorvevelMmiListenerMgr.notifyDeviceName((mIsRelay ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId()), true, false, name);
        pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        mStatusCode = 0;

    }

}
