/*
 * Queries a gain value by sending MODULE_ID as the request payload. It then checks the response's
 * race id, status byte and echoed module id in that order, and only then marks success and passes
 * the gain to the listener manager.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetPassThruGain extends MmiStage {
    /**
     * Sent as the payload through shortToBytes and compared against the id echoed in the response.
     */
    final short MODULE_ID = 0x0007;

    public MmiStageGetPassThruGain(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 2305;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        final byte team = 0x5A;
        final int raceId = mRaceId;

        byte[] moduleId = Converter.shortToBytes(MODULE_ID);

        final RacePacket cmd = new RacePacket(team, raceId, moduleId);
        // 放入 "這個" Stage 的 送出封包 Queue
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);


    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status,
                                             int raceType) {
        gLogger.d(TAG, "MmiStageGetPassThruGain resp packet: " + Converter.byte2HexStr(packet));

        RacePacket cmd = mCmdPacketMap.get(TAG);

        // A mismatched race id returns before any status is changed.
        if (raceId != 2305)
            return;

        // 如果收到非0回應狀態碼, 直接return
        if (packet[8] != 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        int dataIdx = 6;

        short id = Converter.bytesToShort(packet[dataIdx + 1], packet[dataIdx]);
        dataIdx += 2;
        gLogger.d(TAG, "module id = " + id);

        // A different echoed id returns without marking success, leaving the request status as it
        // was.
        if (id != MODULE_ID)
            return;

        mIsRespSuccess = true;
        mStatusCode = 0;

        // Race packet
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        // dataIdx is 8 here, so the gain comes from bytes 9 and 10, skipping the status byte.
        short gain = Converter.bytesToShort(packet[dataIdx + 2], packet[dataIdx + 1]);
        gLorvevelMmiListenerMgr.notifyGetPassThruGain(gain);
    }
}
