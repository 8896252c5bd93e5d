/*
 * Reads a classic device address from NV ID 0x3600 and reports it as a colon-separated hex string.
 * genRacePackets queues one 0x5A request with command 0x0A00 and keeps it in mCmdPacketMap under
 * TAG, so parsePayloadAndCheckCompeted can later set that packet's status. The address is reported
 * for the agent, or for the partner when mIsRelay is set.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetClassicDeviceAddr extends MmiStage{

    protected short mTargetNvID = 0x3600;

    public MmiStageGetClassicDeviceAddr(LorvevelMmiMgr lorvevelMmiMgr) {
        super(lorvevelMmiMgr);
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte[] idTmp = Converter.shortToBytes(mTargetNvID);
        // Asks for at most 100 bytes; the response's own length field decides how much is read.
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
        gLogger.d(TAG, "GetClassicDeviceAddr "+(mIsRelay ? "Relay" : "")+ " resp packet: " + Converter.byte2HexStr(payload));

        if (raceId != 0x0A00) return;
        if (payload.length < 8) {
            return;
        }

        RacePacket pkt = mCmdPacketMap.get(TAG);

        // Bytes 6 and 7 hold the data length, with byte 7 passed as the high byte; the data starts
        // at byte 8.
        int dataHigh = payload[7];
        int dataLow = payload[6];
        int length = Converter.bytesToShort((byte) dataHigh,
                (byte) dataLow);
        gLogger.d(TAG, "GetClassicDeviceAddr "+(!mIsRelay ? "" : "Relay")+ " resp length: " + length);
        if (length < 0) {
            return;
        }
        // Clamps to the bytes actually present: a declared length of 10 in a 14-byte payload gives
        // min(10, 6) = 6, copying bytes 8 to 13.
        length = Math.min(length, payload.length - 8);

        // An empty record marks the packet NotSend and sends no notification.
        if (length == 0) {
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
        } else {
            byte[] target = Arrays.copyOfRange(payload, 8, 8 + length);
            String addr = Converter.byte2HexStr(target);
            addr = addr.replace(' ', ':');

            gLorvevelMmiListenerMgr.notifyDeviceAddr((mIsRelay ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId()), true, addr);

            pkt.setPacketStatusEnum(PacketStatusEnum.Success);
            mStatusCode = 0;
        }
    }
}
