/*
 * Reads the same address from the partner by building the 0x0A00 read request and wrapping it with
 * createWrappedRelayPacket; parsing is inherited, and mIsRelay makes the result reported for the
 * partner.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetClassicDeviceAddrRelay extends MmiStageGetClassicDeviceAddr {

    public MmiStageGetClassicDeviceAddrRelay(LorvevelMmiMgr lorvevelMmiMgr) {
        super(lorvevelMmiMgr);
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x0A00;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {

        byte[] idTmp = Converter.shortToBytes(mTargetNvID);
        short queryLengthShort = 100;
        byte[] queryLengthByte = Converter.shortToBytes(queryLengthShort);
        byte[] id = new byte[] {
                idTmp[0], idTmp[1],
                queryLengthByte[0], queryLengthByte[1]
        };

        RacePacket pkt = new RacePacket((byte) 0x5A,
                0x0A00, id);

        RacePacket pktRelay = createWrappedRelayPacket(pkt);

        // The wrapped packet is what is queued and stored under TAG, so the inherited parser
        // updates its status.
        mCmdPacketQueue.offer(pktRelay);
        mCmdPacketMap.put(TAG, pktRelay);
    }

}
