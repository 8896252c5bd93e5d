/*
 * Reads the same firmware info NV key from the partner: the read request is built by hand, wrapped
 * with createWrappedRelayPacket under outer command 0x0D01, and parsed by the inherited code,
 * which reports it under mRole PARTNER.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetFwInfoRelay extends MmiStageGetFwInfo {

    public MmiStageGetFwInfoRelay(LorvevelMmiMgr lorvevelMmiMgr) {
        super(lorvevelMmiMgr);

        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0A00;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
        mRole = AgentPartnerEnum.PARTNER;
    }

    @Override
    public void genRacePackets() {

        byte[] idTmp = Converter.shortToBytes((short) mNvKeyID);
        // Requests up to 1000 bytes, where the other read stages here ask for 100; the parser
        // still only accepts a length of 44.
        short queryLengthShort = 1000;
        byte[] queryLengthByte = Converter.shortToBytes(queryLengthShort);
        // NV key ID followed by the maximum length to read
        byte[] id = new byte[] {
                idTmp[0], idTmp[1],
                queryLengthByte[0], queryLengthByte[1]
        };

        RacePacket pkt = new RacePacket((byte) 0x5A,
                0x0A00, id);

        RacePacket pktRelay = createWrappedRelayPacket(pkt);

        mCmdPacketQueue.offer(pktRelay);
        mCmdPacketMap.put(TAG, pktRelay);

    }

}
