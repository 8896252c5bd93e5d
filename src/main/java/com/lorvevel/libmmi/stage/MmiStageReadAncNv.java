/*
 * Reads a fixed stored key and reports a six-byte value to listeners. genRacePackets builds the
 * read request through genReadNvKeyPacket and keeps it under TAG. The handler reads the returned
 * length from bytes 6 and 7 and accepts only a length of exactly 6 with the data present from byte
 * 8.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReadAncNv extends MmiStage {

    protected AgentPartnerEnum mRole;
    protected int mNvKeyID;

    public MmiStageReadAncNv(LorvevelMmiMgr p_mgr) {
        super(p_mgr);
        this.mNvKeyID = 57740;
        this.mRole = AgentPartnerEnum.AGENT;
    }

    @Override
    public void genRacePackets() {
        // The cast keeps the low 16 bits, so 57740 becomes a negative short with the same two
        // bytes.
        RacePacket cmd = genReadNvKeyPacket(Converter.shortToBytes((short)mNvKeyID));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        int nvkeyLength = Converter.bytesToShort(payload[7], payload[6]);
        gLogger.d(TAG, "resp length: " + nvkeyLength);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // A length of 6 requires a payload of at least 14 bytes, which keeps the copy of bytes 8
        // to 13 in range; any other length marks NotSend.
        if (nvkeyLength == 6 && payload.length >= 8 + nvkeyLength) {
            byte[] data = new byte[6];
            System.arraycopy(payload, 8, data, 0, data.length);

            mIsRespSuccess = true;
            mStatusCode = 0;
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

            gLorvevelMmiListenerMgr.notifyReadAncNv(data);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
