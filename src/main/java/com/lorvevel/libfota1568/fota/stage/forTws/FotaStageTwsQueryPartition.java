package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsQueryPartition;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Asks where the FOTA partitions of both earbuds are (RACE 0x1C14). Reply from byte 7: agent
 * status, storage type, agent address and length, partner status, partner address and length.
 */
public class FotaStageTwsQueryPartition extends FotaStage {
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
        gLogger.d(TAG, "resp status: " + status);
        if (status != 0 || packet.length < 26) {
            return false;
        }
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (cmd.isRespStatusSuccess()) {
            return false;
        }
        cmd.setIsRespStatusSuccess();

        byte storageType = packet[8];
        int agentAddr = Converter.bytesToInt32(Arrays.copyOfRange(packet, 9, 13));
        int agentLen = Converter.bytesToInt32(Arrays.copyOfRange(packet, 13, 17));
        int partnerAddr = Converter.bytesToInt32(Arrays.copyOfRange(packet, 18, 22));
        int partnerLen = Converter.bytesToInt32(Arrays.copyOfRange(packet, 22, 26));
        mOtaMgr.setFotaStorageType(storageType);
        gLogger.d(TAG, "agent storageType: " + storageType);
        // address 0 is only valid on storage type 1
        if (storageType != 1 && agentAddr == 0) {
            gLogger.e(TAG, "WRONG_PARTITION_ADDR");
            mIsErrorOccurred = true;
            mErrorCode = LorvevelFotaErrorEnum.WRONG_PARTITION_ADDR;
            return true;
        }
        mOtaMgr.setFotaPartitionStartAddress(agentAddr);
        mOtaMgr.setFotaPartitionLength(agentLen);
        mOtaMgr.setFotaPartitionStartAddressPartner(partnerAddr);
        mOtaMgr.setFotaPartitionLengthPartner(partnerLen);
        return true;
    }
}
