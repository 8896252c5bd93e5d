/*
 * Reads the ANC NV key 0xe1e0 through the shared genReadNvKeyPacket helper and hands its data to
 * listeners. The reply carries a length at bytes 6–7 and data from byte 8 on. Only a length of
 * exactly 12, with enough bytes present, is treated as success.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReadAncNv extends MmiStage {

    /**
     * These fields are protected so subclasses can target a different key or role; mRole is not
     * read in this class.
     */
    protected int mNvKeyID = 0xe1e0;
    protected AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;

    public MmiStageReadAncNv(LorvevelMmiMgr mgr) {
        super(mgr);
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = genReadNvKeyPacket(Converter.shortToBytes((short) mNvKeyID));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int id, byte[] racePkt, byte status, int type) {
        // check response packet: Read NVKEY responses reading data length to
        // peer via race packet.
        int nvkeyLength = Converter.bytesToShort(racePkt[7], racePkt[6]);
        gLogger.d(TAG, "resp length: " + nvkeyLength);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // For example, a 20-byte reply with length 12 passes (8 + 12 = 20) and bytes 8..19 are
        // copied, while a 19-byte reply with the same length fails. On failure only the packet
        // status changes; mIsRespSuccess and mStatusCode are not set.
        if (nvkeyLength == 12 && racePkt.length >= 8 + nvkeyLength) {
            // success
            byte[] ancData = new byte[nvkeyLength];
            System.arraycopy(racePkt, 8, ancData, 0, nvkeyLength);
            mIsRespSuccess = true;
            mStatusCode = 0;
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyReadAncNv(ancData);
        } else {
            // something wrong
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
