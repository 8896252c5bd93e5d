/*
 * Asks the device to reload a stored key given by id and reports the response status.
 * genRacePackets sends the two-byte id and keeps the request under TAG. The handler first notifies
 * listeners, tagged agent or partner by mIsRelay, then marks the packet by status. The relay
 * subclass reuses this handler.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNv extends MmiStage {

    protected short mNvkeyId;

    public MmiStageReloadNv(LorvevelMmiMgr p_mgr, short nvkey_id) {
        super(p_mgr);
        TAG = "MmiStageReloadNv";
        mNvkeyId = nvkey_id;

        mRaceId = 2569;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        byte[] mPayload = Converter.shortToBytes(mNvkeyId);

        RacePacket cmd = new RacePacket(
                (byte) 90,
                mRaceId,
                mPayload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageReloadNv " + (mIsRelay ? "Relay" : "") + " resp status: " + status);

        RacePacket cmd = mCmdPacketMap.get(TAG);

        // Listeners get every response, failed ones included, with the raw status byte.
        gLorvevelMmiListenerMgr.notifyReloadNv(mIsRelay ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), status);

        // Only a zero status sets the success flag and status code.
        if (status == 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
