/*
 * Reads the status of module 0x0005 and reports an index and a gain to the listener.
 * genRacePackets sends the module id as the payload. The response handler checks, in order, the
 * reply id, the status byte at index 8 and the module id echoed at indices 6..7. Only when all
 * three pass does it mark the stored packet Success.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAncStatus extends MmiStage {

    /**
     * Sent as the two-byte payload; the reply check compares against the literal 0x0005 rather
     * than this field.
     */
    final short MODULE_ID = 0x0005;

    public MmiStageGetAncStatus(LorvevelMmiMgr mgr) {
        super(mgr);

        mRaceId = 0x0901;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte[] moduleId = Converter.shortToBytes(MODULE_ID);
        RacePacket raceCmd = new RacePacket((byte) 0x5A, mRaceId, moduleId);
        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageGetAncStatus resp packet: " + Converter.byte2HexStr(packet));

        RacePacket cmd = mCmdPacketMap.get(TAG);

        if (raceId != mRaceId) {
            return;
        }

        // A non-zero status marks NotSend and stops, leaving mIsRespSuccess untouched.
        if (packet[8] != 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        // check module id
        short id = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "module id = " + id);
        if (id != 0x0005) {
            return;
        }

        this.mIsRespSuccess = true;
        this.mStatusCode = 0;

        cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        byte index = packet[9];

        // A 12-byte packet carries the gain at indices 10..11, so zeros there give a gain of 0;
        // any other length reports 100.
        if (packet.length == 0x0C) {
            short gain = Converter.bytesToShort(packet[11], packet[10]);
            gLorvevelMmiListenerMgr.notifyAncStatus(index, gain);
        } else {
        /*
          100 means the value of gain is not valid.
         */
            gLorvevelMmiListenerMgr.notifyAncStatus(index, (short) 100);
        }
    }
}
