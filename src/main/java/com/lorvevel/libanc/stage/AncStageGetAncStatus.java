/*
 * Queries ANC status for module 0x0005 with one 0x901 command and forwards the status byte, plus a
 * level value when the reply carries one, to the ANC listener manager.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;

public class AncStageGetAncStatus extends AncStage {
    /**
     * Sent as the whole payload and expected back at reply bytes 6-7; replies for any other module
     * are ignored.
     */
    final short MODULE_ID = 0x0005;

    public AncStageGetAncStatus(LorvevelAncMgr mLorvevelAncMgr) {
        super(mLorvevelAncMgr);
        mRaceId = 0x901;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = Converter.shortToBytes(MODULE_ID);
        RacePacket racePacket = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));

        if (raceId != mRaceId)
            return;

        // OK or Not
        if (packet[8] != 0)
            return;

        // The id is built with packet[7] as first argument and packet[6] as second, and must equal
        // MODULE_ID; a nonzero byte 8 has already dropped the reply before this point.
        short moduleId = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "module id = " + moduleId);
        // check module id
        if (moduleId != MODULE_ID)
            return;

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Status 0 marks the stored command successful; any other status sets NotSend, yet the ANC
        // status below is still notified.
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

        byte ancStatus = packet[9];

        // Only a 12-byte reply carries the extra short at bytes 10-11; any other length reports
        // the default 100 instead.
        if(packet.length == 12) {
            short defaultCnrLeveld100 = Converter.bytesToShort(packet[11], packet[10]);
            gLorvevelAncListenerMgr.notifyAncStatus(ancStatus, defaultCnrLeveld100);
        }
        else{
            gLorvevelAncListenerMgr.notifyAncStatus(ancStatus, (short)100);
        }
    }
}
