/*
 * Requests A2DP information with command 3279, sent without a payload. The whole response packet
 * is handed to a new A2dpInfo for the listener manager.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageGetA2dpInfo extends MmiStage {
    public MmiStageGetA2dpInfo(LorvevelMmiMgr mgr) {
        super(mgr);
        TAG = "MmiStageGetA2dpInfo";
        mRaceId = 3279;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 90, 3279);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));
        // Responses with other ids are ignored. A matching one succeeds whatever its status byte,
        // and parsing is left to the A2dpInfo constructor.
        if(raceId != 3279)
            return;

        mStatusCode = 0;
        mIsRespSuccess = true;
        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        gLorvevelMmiListenerMgr.notifyA2dpInfo(new A2dpInfo(packet));
    }
}
