/*
 * Sends a query command with no payload and hands the whole reply to an A2dpInfo model that goes
 * to the listener. The response handler ignores any id other than 0x0CCF. On a match it sets
 * mIsRespSuccess, status 0 and Success on the packet that genRacePackets stored under TAG.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.A2dpInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageGetA2dpInfo extends MmiStage {

    /**
     * This class is to use RACE get A2DP Information
     */
    public MmiStageGetA2dpInfo(LorvevelMmiMgr mgr) {
        super(mgr);

        // Replaces the inherited TAG, so this string becomes the packet map key.
        TAG = "MmiStageGetA2dpInfo";
        mRaceId = 0x0CCF;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {

        // With no payload argument, the command carries only its type and id.
        RacePacket raceCmd = new RacePacket((byte) 0x5A, 0x0CCF);

        mCmdPacketQueue.offer(raceCmd);
        mCmdPacketMap.put(TAG, raceCmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));
        if (raceId != 0x0CCF) {
            return;
        }

        this.mStatusCode = 0;
        mIsRespSuccess = true;

        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        // notify
        gLorvevelMmiListenerMgr.notifyA2dpInfo(new A2dpInfo(packet));
    }

}
