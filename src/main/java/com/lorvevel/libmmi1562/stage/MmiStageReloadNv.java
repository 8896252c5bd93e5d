/*
 * Asks the device to reload one NV key, given by id, and reports the device's status byte to
 * listeners. genRacePackets sends the key id as the whole payload. parsePayloadAndCheckCompeted
 * notifies before judging the status, so listeners see both success and failure codes. mIsRelay
 * tags the notification as agent or partner, which lets the relay subclass reuse the parsing.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNv extends MmiStage {

    // request
    protected short mNvkeyId;

    public MmiStageReloadNv(LorvevelMmiMgr mgr, short nvkey_id) {
        super(mgr);
        // TAG is the key under which the queued packet is stored and later fetched during parsing.
        TAG = "MmiStageReloadNv";
        mNvkeyId = nvkey_id;
        mRaceId = 2569;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = Converter.shortToBytes(mNvkeyId);
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] racePkt, byte status, int type) {
        // check response packet: Reload NV responses parameter using race packet.
        gLogger.d(TAG, "MmiStageReloadNv " + (mIsRelay ? "Relay" : "") + " resp status: " + status);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        gLorvevelMmiListenerMgr.notifyReloadNv((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(),
                status);

        // check result
        if (status == 0) {
            // Only status 0 marks success. A nonzero status leaves mIsRespSuccess and mStatusCode
            // untouched and the packet NotSend.
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
