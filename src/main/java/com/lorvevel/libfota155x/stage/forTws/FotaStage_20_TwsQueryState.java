/*
 * Reads the FOTA state of both TWS devices with a command that has no payload. From a zero-status
 * response it takes two bytes per device and passes both pairs to the OTA manager in one call,
 * then marks the packet Success. Any other status marks the packet NotSend and stores nothing.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_20_TwsQueryState extends FotaStage {

    public FotaStage_20_TwsQueryState(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "20_TwsQueryState";
        mRaceId = 7186;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.TwsQueryState;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmdPacket;
        cmdPacket = new RacePacket((byte) 90, mRaceId, null);
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int channel_type) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmdPacket = mCmdPacketMap.get(TAG);

        if (status == 0) {
            // The response must be at least 11 bytes. The agent state is bytes 7–8 and the client
            // state is bytes 9–10, each passed as a raw pair without being converted to a number.
            byte[] agentFotaState = {packet[7], packet[8]};
            byte[] clientFotaState = {packet[9], packet[10]};
            mOtaMgr.setAgentClientFotaState(agentFotaState, clientFotaState);
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
