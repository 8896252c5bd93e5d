/*
 * Commit stage for a single device: genRacePackets queues one command packet with a one-byte zero
 * payload and files it under TAG, and parsePayloadAndCheckCompeted later finds that same packet by
 * TAG to record the result. A zero response status marks the packet Success and tells listeners
 * the update is complete; any other status marks it NotSend.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_19_Commit extends FotaStage {

    public FotaStage_19_Commit(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "19_Commit";
        mRaceId = 7170;
        mRaceRespType = 91;
        mFotaStageIndex = FotaStageEnum.Commit;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmdPacket;
        byte[] payload = new byte[1];
        payload[0] = 0x00;
        cmdPacket = new RacePacket((byte) 92, mRaceId, payload);
        // The packet goes both to the send queue and to the map under TAG, because the response
        // handler can only reach it through the map.
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int channel_type) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmdPacket = mCmdPacketMap.get(TAG);

        // Only status 0 counts as success, and only then is FotaComplete sent to listeners.
        if (status == 0) {
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelFotaListenerMgr.notifySingleAction(FotaSingleActionEnum.FotaComplete);

        } else {
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
