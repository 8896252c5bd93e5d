/*
 * Reads the user device name from the partner: the same 0x0A00 read of NV ID 0xF203 is wrapped by
 * createWrappedRelayPacket and sent under outer command 0x0D01, while the inherited parser reports
 * the name for the partner because mIsRelay is set.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetClassicUserDeviceNameRelay extends MmiStageGetClassicUserDeviceName {

    public MmiStageGetClassicUserDeviceNameRelay(LorvevelMmiMgr lorvevelMmiMgr) {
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

        // Only the wrapped packet is queued and mapped under TAG, so its status is what the parser
        // updates.
        mCmdPacketQueue.offer(pktRelay);
        mCmdPacketMap.put(TAG, pktRelay);
    }

}
