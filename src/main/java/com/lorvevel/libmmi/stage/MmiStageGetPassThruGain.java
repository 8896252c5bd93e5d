/*
 * Queries a pass-through gain value from the device and reports it to listeners. The constructor
 * fixes the request id and the expected response type. genRacePackets queues one request carrying
 * the two-byte module id and keeps it under TAG, and parsePayloadAndCheckCompeted matches the
 * response, checks it and forwards the gain.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetPassThruGain extends MmiStage {

    /**
     * Sent as the request payload and compared with the module id echoed in the response;
     * responses for any other module are ignored.
     */
    final short MODULE_ID = (short) 0x7;

    public MmiStageGetPassThruGain(LorvevelMmiMgr p_mgr) {
        super(p_mgr);

        TAG = "MmiStageGetPassThruGain";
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
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(payload));

        if (raceId != 2305)
            return;

        // A nonzero byte 8 ends parsing with no packet status change and no notification.
        if (payload[8] != 0x00) {
            return;
        }

        short moduleId = Converter.bytesToShort(payload[7], payload[6]);
        gLogger.d(TAG, "module id = " + moduleId);

        if (moduleId != MODULE_ID) {
            return;
        }

        // Gain is built from bytes 9 and 10, passing byte 10 first, in the same order the module
        // id passes byte 7 before byte 6.
        short gain = Converter.bytesToShort(payload[10], payload[9]);

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        if (status == 0) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

        // Listeners get the gain even when status is nonzero; only the packet state and success
        // fields depend on status.
        gLorvevelMmiListenerMgr.notifyGetPassThruGain(gain);
    }
}
