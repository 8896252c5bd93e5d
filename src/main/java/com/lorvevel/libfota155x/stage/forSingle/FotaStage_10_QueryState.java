/*
 * Sends a query with no payload and, when the reply succeeds, hands two bytes from it to the OTA
 * manager as the history state. The packet is stored in the command map under the stage tag so
 * that the reply handler can fetch it and mark its status.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_10_QueryState extends FotaStage {
    public FotaStage_10_QueryState(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "10_QueryState";
        mRaceId = 0x1C04;
        mRaceRespType = 91;
        mFotaStageIndex = FotaStageEnum.QueryState;
    }

    @Override
    public void genRacePackets() {
        RacePacket racePacket = new RacePacket((byte) 90, mRaceId, null);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] rawRacePacket, byte status, int racePacketIndex) {
        gLogger.d(TAG, "resp status: " + status);

        RacePacket racePacket = mCmdPacketMap.get(TAG);

        // Reply data begins at offset 7, so the reply needs at least 9 bytes before the two state
        // bytes can be read.
        int startByte = 7;
        if (status == 0 && rawRacePacket != null && rawRacePacket.length >= startByte + 2) {
            byte[] queryState = new byte[]{rawRacePacket[startByte], rawRacePacket[startByte + 1]};
            mOtaMgr.setHistoryState(queryState);

            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            // A non-zero status or a null or short reply leaves the packet marked NotSend instead
            // of Success.
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
