/*
 * Queries a Vp index for module 3 and reports it to listeners. It uses the same request id as the
 * other module-id queries and tells responses apart by the module id echoed in bytes 6 and 7.
 * genRacePackets queues the request under TAG, and the response handler marks it and forwards byte
 * 9.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetVpIndex extends MmiStage {

    final short MODULE_ID = (short) 0x3;

    public MmiStageGetVpIndex(LorvevelMmiMgr p_mgr) {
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
        gLogger.d(TAG, "MmiStageGetVpIndex resp packet: " + Converter.byte2HexStr(payload));

        // Checks run in this order: request id, module id, then byte 8, which must be zero. Any
        // mismatch returns and leaves the packet state untouched.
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

        byte vpIndex = payload[9];

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        // The index from byte 9 is reported whatever the status; status only decides between
        // Success and NotSend.
        if (status == 0) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

        gLorvevelMmiListenerMgr.notifyQueryVpIndex(vpIndex);
    }
}
