/*
 * Queries the partition layout of both TWS devices with a one-byte zero payload. A zero-status
 * response is decoded at fixed offsets and the storage type, addresses and lengths are copied into
 * the OTA manager, so later stages must run after this one to see them. The response must be at
 * least 26 bytes, or the reads throw ArrayIndexOutOfBoundsException.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libutils.Converter;

public class FotaStage_20_TwsQueryPartition extends FotaStage {

    public FotaStage_20_TwsQueryPartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "20_TwsQueryPartition";
        mRaceId = 7188;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.TwsQueryPartition;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmdPacket;
        byte[] payload = {0x00};
        cmdPacket = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int channel_type) {
        gLogger.d(TAG, "resp status: " + status);
        RacePacket cmdPacket = mCmdPacketMap.get(TAG);

        if (status == 0) {
            // Success is set before the address check below, so an error response still leaves
            // this packet marked Success.
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.Success);
            byte agentStatus = packet[7];
            byte agentStorageType = packet[8];
            // The storage type is stored before validation, so it is kept even if the check below
            // fails.
            mOtaMgr.setFotaStorageType(agentStorageType);
            gLogger.d(TAG, "agent storageType: " + agentStorageType);
            // Agent fields use bytes 9–12 for the address and 13–16 for the length. Client fields
            // use byte 17 for status, 18–21 for the address and 22–25 for the length.
            byte[] agentPartitionAddress = new byte[4];
            System.arraycopy(packet, 9, agentPartitionAddress, 0, 4);
            byte[] agentPartitionLength = new byte[4];
            System.arraycopy(packet, 13, agentPartitionLength, 0, 4);
            byte clientStatus = packet[17];
            byte[] clientPartitioAddress = new byte[4];
            System.arraycopy(packet, 18, clientPartitioAddress, 0, 4);
            byte[] clientPartitionLength = new byte[4];
            System.arraycopy(packet, 22, clientPartitionLength, 0, 4);

            int intAgentAddr = Converter.bytesToInt32(agentPartitionAddress);
            int intAgentPartitionLength = Converter.bytesToInt32(agentPartitionLength);
            int intClientAddr = Converter.bytesToInt32(clientPartitioAddress);
            int intClientPartitionLength = Converter.bytesToInt32(clientPartitionLength);

            // A zero agent address is rejected unless the storage type is 1. For example, type 1
            // with address 0 passes, while type 0 with address 0 sets WRONG_PARTITION_ADDR.
            if(agentStorageType != 1 && intAgentAddr == 0){
                gLogger.e(TAG, "WRONG_PARTITION_ADDR");
                mIsErrorOccurred = true;
                mErrorCode = FotaErrorEnum.WRONG_PARTITION_ADDR;
                // Returning here skips all four partition setters, so the manager keeps its
                // earlier addresses and lengths.
                return;
            }

            mOtaMgr.setFotaAgentPartitionStartAddress(intAgentAddr);
            mOtaMgr.setFotaAgentPartitionLength(intAgentPartitionLength);
            // The client fields are stored under the partner setters.
            mOtaMgr.setFotaPartnerPartitionStartAddress(intClientAddr);
            mOtaMgr.setFotaPartnerPartitionLength(intClientPartitionLength);

        } else {
            cmdPacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
