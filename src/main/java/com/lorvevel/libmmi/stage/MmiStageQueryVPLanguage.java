/*
 * Queries the Vp language list for module 2 and reports the raw entries. Like the other module
 * queries, it sends the module id as payload and filters responses by request id, echoed module id
 * and a zero byte 8. Byte 9 holds the number of two-byte entries, which start at index 10.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageQueryVPLanguage extends MmiStage {

    final short MODULE_ID = (short) 0x2;

    public MmiStageQueryVPLanguage(LorvevelMmiMgr p_mgr) {
        super(p_mgr);

        mRaceId = 2305;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = Converter.shortToBytes(MODULE_ID);
        RacePacket racePacket = new RacePacket(
                (byte) 90,
                mRaceId,
                payload);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageQueryVPLanguage resp packet: " + Converter.byte2HexStr(payload));

        if (raceId != mRaceId)
            return;

        short moduleId = Converter.bytesToShort(payload[7], payload[6]);
        gLogger.d(TAG, "module id = " + moduleId);

        if (moduleId != MODULE_ID) {
            return;
        }

        if (payload[8] != 0x00) {
            return;
        }

        int vpLanguageCount = payload[9];
        // Rejects counts that read as negative (byte values 0x80 and up) and counts the payload
        // cannot hold. For example, a count of 3 needs 6 bytes from index 10, so the payload must
        // be at least 16 bytes.
        if (vpLanguageCount < 0 || payload.length - 10 < vpLanguageCount * 2) {
            return;
        }

        // Copies exactly count times two bytes; a count of zero gives an empty array, which is
        // still reported.
        byte[] vpLangguage = new byte[vpLanguageCount * 2];
        System.arraycopy(payload, 10, vpLangguage, 0, vpLangguage.length);

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        // Status sets only the packet state; the list is reported either way.
        if (status == 0) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

        gLorvevelMmiListenerMgr.notifyQueryVpLanguage(vpLangguage);
    }
}
