package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdFotaPartitionInfoQuery;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Asks a single device where its FOTA partition is (RACE 0x1C00, partition 0). Reply from byte 7:
 * partition id, storage type, address (4 bytes), length (4 bytes), as the agent half of the TWS
 * partition query.
 */
public class FotaStage_00_InquiryFota extends FotaStage {
    public FotaStage_00_InquiryFota(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceId = 0x1C00;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RaceCmdFotaPartitionInfoQuery(new byte[]{0x00});
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        if (status != 0 || packet.length < 17) {
            return false;
        }
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (cmd.isRespStatusSuccess()) {
            return false;
        }
        cmd.setIsRespStatusSuccess();

        byte storageType = packet[8];
        int address = Converter.bytesToInt32(Arrays.copyOfRange(packet, 9, 13));
        int length = Converter.bytesToInt32(Arrays.copyOfRange(packet, 13, 17));
        mOtaMgr.setFotaStorageType(storageType);
        // address 0 is only valid on storage type 1
        if (storageType != 1 && address == 0) {
            gLogger.e(TAG, "WRONG_PARTITION_ADDR");
            mIsErrorOccurred = true;
            mErrorCode = LorvevelFotaErrorEnum.WRONG_PARTITION_ADDR;
            return true;
        }
        mOtaMgr.setFotaPartitionStartAddress(address);
        mOtaMgr.setFotaPartitionLength(length);
        return true;
    }
}
