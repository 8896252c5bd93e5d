/*
 * Builds one command whose three-byte payload is a two-byte module id of 4 followed by the
 * caller's index, queues it, and handles the response. genRacePackets must run first, because the
 * response handler looks up that packet in mCmdPacketMap under TAG to mark it Success or NotSend.
 * A response with another race id, or whose byte 6 is not 4, is ignored. Otherwise byte 8 goes to
 * the listener.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Sets the voice prompt (VP) index.
 */
public class MmiStageSetVpIndex extends MmiStage {

    byte _index = 0x00;

    public MmiStageSetVpIndex(LorvevelMmiMgr mgr, byte index) {
        super(mgr);
        this._index = index;
        this.mRaceId = 2304;
        this.mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        // this race required payload 3 Bytes -> 2 for ModuleId + 1 for VP index.
        byte module_id[] = Converter.shortToBytes((short) 4);

        byte payload[] = new byte[3];

        // Both bytes of the module id come first, in the order Converter.shortToBytes returns
        // them, and the index fills the last slot.
        System.arraycopy(module_id, 0, payload, 0, 2);
        payload[2] = _index;

        RacePacket cmdPacket = new RacePacket((byte) 90, this.mRaceId, payload);
        this.mCmdPacketQueue.offer(cmdPacket);
        this.mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int raceType) {
        gLogger.d(TAG, "MmiStageSetVpIndex resp packet: " + Converter.byte2HexStr(payload));

        if (raceId != this.mRaceId) {
            return;
        }

        // Byte 6 must equal 4, the value sent as the module id. A response that fails this returns
        // before the listener or the packet status is touched.
        if (payload[6] != 4) {
            return;
        }


        // A non-zero byte 8 is logged and still passed on to the listener.
        if (payload[8] != 0x00) {
            gLogger.d(TAG, "MmiStageSetVpIndex result: " + payload[8]);
        }

        byte ret = payload[8];

        gLorvevelMmiListenerMgr.notifySetVpIndex(ret);

        // set packet status
        RacePacket cmdPacket = this.mCmdPacketMap.get(TAG);

        // The packet status depends only on statusCode, so the listener has already received byte
        // 8 even when the packet ends up NotSend.
        if (statusCode == 0) {
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
