/*
 * Queues one NV read of mNvKeyID through genReadNvKeyPacket; when the base handleResp passes the
 * reply in, it checks the value length, decodes two 20-byte ASCII fields and reports them to the
 * listeners with mRole.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Reads NV key 0xF500 (44 bytes: company name and model name, 20 bytes each) and reports them for
 * mRole.
 */
public class MmiStageGetFwInfo extends MmiStage {

    /**
     * Protected so the relay subclass reads the same key.
     */
    protected int mNvKeyID = 0xF500;
    protected AgentPartnerEnum mRole;

    public MmiStageGetFwInfo(LorvevelMmiMgr mgr, AgentPartnerEnum role) {
        super(mgr);
        mRole = role;
    }

    @Override
    public void genRacePackets() {
        RacePacket pkt = genReadNvKeyPacket(Converter.shortToBytes((short) mNvKeyID));
        mCmdPacketQueue.offer(pkt);
        mCmdPacketMap.put(TAG, pkt);
    }

    /** packet is the NV read reply: length at [6..7], value from [8]. */
    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte statusCode, int raceType) {
        RacePacket pkt = mCmdPacketMap.get(TAG);
        // A 48-byte reply whose length field is 44 passes; a 47-byte reply fails even with length
        // 44, since bytes 8 to 47 are read below.
        if (packet.length < 48 || Converter.bytesToShort(packet[7], packet[6]) != 44) {
            // Forcing -1 makes the base handleResp report failure even if the device status was 0.
            mStatusCode = -1;
            pkt.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        String company = Converter.hexToAsciiString(Arrays.copyOfRange(packet, 8, 28));
        String model = Converter.hexToAsciiString(Arrays.copyOfRange(packet, 28, 48));
        // Overrides the extracted status, so any reply whose value parses counts as success.
        mStatusCode = 0;
        pkt.setPacketStatusEnum(PacketStatusEnum.Success);
        gLorvevelMmiListenerMgr.notifyFwInfo(mRole, company, model);
    }
}
