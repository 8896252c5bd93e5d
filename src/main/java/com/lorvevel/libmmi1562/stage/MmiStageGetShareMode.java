/*
 * Sends a request with no payload and, when the response carries the matching race id, reports the
 * state byte that follows the status byte to the listener manager.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetShareMode extends MmiStage {

    public MmiStageGetShareMode(LorvevelMmiMgr mgr) {
        super(mgr);
        TAG = "MmiStageGetShareMode";
        mRaceId = 5121;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        final byte team = 0x5A;
        final int raceId = mRaceId;

        final RacePacket cmd = new RacePacket(team, raceId);
        // 放入 "這個" Stage 的 送出封包 Queue
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status,
                                             int raceType) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));

        // Other race ids are ignored before the stored request is even looked up.
        if (raceId != mRaceId)
            return;

        RacePacket cmd = mCmdPacketMap.get(TAG);

        // 如果收到非0回應狀態碼, 直接return
        if (packet[6] != 0x00) {
            gLogger.d(TAG, "status= " + Converter.byte2HexStr(packet[6]));
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
            mStatusCode = -1;
        }
        else {
            // Race packet
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

            byte state = packet[7];
            gLorvevelMmiListenerMgr.notifyShareModeState(state);
        }
    }
}
