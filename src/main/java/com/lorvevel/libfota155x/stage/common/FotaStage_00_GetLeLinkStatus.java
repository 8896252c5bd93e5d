/*
 * Queries the device's current BLE links and records the address and address type of the first
 * link in the manager. The packet carries no payload. The reply holds a link count at offset 7, a
 * 6-byte address at offsets 8 to 13, and the address type at offset 14.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.util.Arrays;

public class FotaStage_00_GetLeLinkStatus extends FotaStage {
    public FotaStage_00_GetLeLinkStatus(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        TAG = "00_GetLeLinkStatus";
        mRaceId = 3282;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.GetLeLinkStatus;
    }

    @Override
    public void genRacePackets() {
        RacePacket getleConnectionCommand = new RacePacket((byte) 90, mRaceId);

        mCmdPacketQueue.offer(getleConnectionCommand);
        mCmdPacketMap.put(TAG, getleConnectionCommand);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int race_id, byte[] response_packet, byte status_code, int race_type) {
        gLogger.d(TAG, "resp status: " + status_code);

        if(response_packet.length < 7) return;

        RacePacket cmdPkt = mCmdPacketMap.get(TAG);

        if(status_code == 0) {
            byte connectionNum = response_packet[7];

            // Success is set only when at least one link is reported; with a zero count the packet
            // status is left unchanged. copyOfRange excludes its end index, so 8..14 yields
            // exactly six address bytes.
            if(connectionNum > 0) {
                // bd addr & type of the first link
                byte[] bleAddrBytes = Arrays.copyOfRange(response_packet, 8, 14);
                byte bleAddrType = response_packet[14];
                mOtaMgr.setSmartPhoneBleInfo(bleAddrBytes, bleAddrType);
                cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
            }
        }
        else {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend); // error response, resend
        }
    }
}
