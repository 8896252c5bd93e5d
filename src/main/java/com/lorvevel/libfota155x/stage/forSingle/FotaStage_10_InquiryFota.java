/*
 * Sends one query for partition 0 and, on a reply with status 0 and at least 17 bytes, parses the
 * storage type, start address and length into the manager. The packet is filed under TAG so the
 * reply handler can mark it Success or NotSend. The storage type is stored before the address is
 * checked, and a zero address fails the stage unless the storage type is 1.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libutils.Converter;

/**
 * Asks a single device where its FOTA partition is (0x1C00, partition 0): the single-device half
 * of FotaStage_20_TwsQueryPartition. Sets the storage type and the partition address and length.
 */
public class FotaStage_10_InquiryFota extends FotaStage {

    public FotaStage_10_InquiryFota(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "10_InquiryFota";
        mRaceId = 0x1C00;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.InquiryFota;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, new byte[]{0x00});
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Index 16 is the last length byte, so a reply needs 17 bytes; shorter or failed replies
        // leave the packet NotSend and change nothing.
        if (status != 0 || packet.length < 17) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        // Reply: [7] partition id, [8] storage type, [9..12] address, [13..16] length.
        byte storageType = packet[8];
        byte[] addr = new byte[4];
        System.arraycopy(packet, 9, addr, 0, 4);
        byte[] len = new byte[4];
        System.arraycopy(packet, 13, len, 0, 4);
        int intAddr = Converter.bytesToInt32(addr);
        // This is set even when the address check below fails.
        mOtaMgr.setFotaStorageType(storageType);
        // Storage type 1 accepts address zero; with any other type, for example 0, a zero address
        // raises WRONG_PARTITION_ADDR and leaves the old address and length in place.
        if (storageType != 1 && intAddr == 0) {
            gLogger.e(TAG, "WRONG_PARTITION_ADDR");
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.WRONG_PARTITION_ADDR;
            return;
        }
        // The single device's values go into the agent fields.
        mOtaMgr.setFotaAgentPartitionStartAddress(intAddr);
        mOtaMgr.setFotaAgentPartitionLength(Converter.bytesToInt32(len));
    }
}
