/*
 * Reads the NV key mNvKeyID through the inherited genReadNvKeyPacket and hands exactly 12 data
 * bytes from the reply to listeners. The request is queued and kept under TAG so the parser can
 * set its status. Any reply whose length field isn't 0x000C, or that is too short to hold that
 * many bytes after offset 8, is marked NotSend.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageReadAncNv extends MmiStage{

    /**
     * Protected so subclasses can run the same flow for another key; the short cast in
     * genRacePackets keeps all 16 bits of 0xe1e0.
     */
    protected int mNvKeyID = 0xe1e0;
    protected AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;

    public MmiStageReadAncNv(LorvevelMmiMgr1568 mmiManager) {
        super(mmiManager);
        TAG = "MmiStageReadAncNv1568";
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = genReadNvKeyPacket(Converter.shortToBytes((short) mNvKeyID));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int type) {
        // A reply shorter than 8 bytes gives length 0, which then fails the 0x000C test instead of
        // throwing on packet[7].
        int length = packet.length >= 8 ? Converter.bytesToShort(packet[7], packet[6]) : 0;
        gLogger.d(TAG, "resp length: " + length);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // For example, length 12 needs packet.length of at least 20, and bytes 8 through 19 are
        // copied.
        if(length == 0x000C && packet.length >= 8 + length) {
            byte[]ancData = new byte[length];
            System.arraycopy(packet, 8, ancData, 0, length);
            mIsRespSuccess = true;
            mStatusCode = 0;
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyReadAncNv(ancData);
        }else{
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
