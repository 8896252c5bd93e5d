/*
 * Sends one integrity-check command carrying the manager's storage type and reads back the storage
 * type the device reports. genRacePackets queues the packet and keys it by TAG.
 * parsePayloadAndCheckCompeted looks the packet up by that key and marks it Success on status 0 or
 * NotSend otherwise.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_00_CheckIntegrity extends FotaStage {
    public FotaStage_00_CheckIntegrity(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        TAG = "00_CheckIntegrity";
        mRaceId = 7169;
        mRaceRespType = 91;
        mFotaStageIndex = FotaStageEnum.CheckIntegrity;
    }

    @Override
    public void genRacePackets() {
        // The storage type is narrowed to one byte, so only its low 8 bits reach the device.
        int storageAction = mOtaMgr.getFotaStorageType();

        byte[] productInfoPayload = new byte[1];
        productInfoPayload[0] = (byte)storageAction;

        RacePacket getProductInfoCommand = new RacePacket((byte) 90, mRaceId, productInfoPayload);
        mCmdPacketQueue.offer(getProductInfoCommand);
        mCmdPacketMap.put(TAG, getProductInfoCommand);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int race_id, byte[] response_packet, byte status_code, int race_type) {
        gLogger.d(TAG, "resp status: " + status_code);
        RacePacket cmdPkt = mCmdPacketMap.get(TAG);

        if(status_code == 0) {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);

            // Offset 7 is read only on success; the value is only logged and changes no state.
            byte storageType = response_packet[7];
            gLogger.d(TAG, "storageType:" + storageType);
        }
        else {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend); // error response, resend
        }
    }

}
