package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsQueryPartition;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_00_InquiryFota;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Asks where the FOTA partitions of both earbuds are (RACE 0x1C14). Reply from byte 7: the agent's
 * part as in FotaStage_00_InquiryFota (status, storage type, address, length), then partner
 * status, address and length.
 */
public class FotaStageTwsQueryPartition extends FotaStage_00_InquiryFota {
    public FotaStageTwsQueryPartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceId = 0x1C14;
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RaceCmdFotaTwsQueryPartition(new byte[]{0x00});
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        if (packet.length < 26 || !super.parsePayloadAndCheckCompeted(raceId, packet, status, raceType)) {
            return false;
        }
        if (!mIsErrorOccurred) {
            mOtaMgr.setFotaPartitionStartAddressPartner(Converter.bytesToInt32(Arrays.copyOfRange(packet, 18, 22)));
            mOtaMgr.setFotaPartitionLengthPartner(Converter.bytesToInt32(Arrays.copyOfRange(packet, 22, 26)));
        }
        return true;
    }
}
