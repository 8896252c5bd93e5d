/*
 * Sends new BLE connection parameters for the link whose address and type are given to the
 * constructor, and confirms the change by matching the address echoed in the reply. genRacePackets
 * builds a fixed 15-byte payload. parsePayloadAndCheckCompeted marks the packet Success only when
 * the reply reports a link whose 6-byte address equals the stored one.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FotaStage_00_SetLeConnectionParam extends FotaStage {
    /**
     * This must hold at least 6 bytes, because genRacePackets copies six from it; it is compared
     * byte for byte with the reply address.
     */
    byte[] mBleAddr;
    byte mBleAddrType;

    public FotaStage_00_SetLeConnectionParam(LorvevelRaceOtaMgr otaMgr, byte[] bleAddr, byte bleType) {
        super(otaMgr);

        TAG = "00_SetLeConnectionParam";
        mRaceId = 3282;
        mRaceRespType = 93;

        List<byte[]> bleAddrtList = Arrays.asList(bleAddr);
        Collections.reverse(bleAddrtList);
        mBleAddr = bleAddr;
        mBleAddrType = bleType;
        mFotaStageIndex = FotaStageEnum.SetLeConnectionParam;
    }

    @Override
    public void genRacePackets() {
        // Each two-byte value is written low byte first. The minimum and maximum interval are both
        // 0x000C (12), latency is 0, and the supervision timeout is 0x0200 (512).
        byte[] connIntervalMin    = new byte[]{0x0C, 0x00};
        byte[] connIntervalMax    = new byte[]{0x0C, 0x00};
        byte[] slaveLatency       = new byte[]{0x00, 0x00};
        byte[] supervisionTimeout = new byte[]{0x00, 0x02};

        // The layout is the type at 0, the address at 1 to 6, the minimum interval at 7 to 8, the
        // maximum interval at 9 to 10, latency at 11 to 12 and the timeout at 13 to 14.
        byte[] payload = new byte[15];
        payload[0] = mBleAddrType;
        System.arraycopy(mBleAddr, 0, payload, 1, 6);
        System.arraycopy(connIntervalMin, 0, payload, 7, 2);
        System.arraycopy(connIntervalMax, 0, payload, 9, 2);
        System.arraycopy(slaveLatency, 0, payload, 11, 2);
        System.arraycopy(supervisionTimeout, 0, payload, 13, 2);


        RacePacket getleConnectionCommand = new RacePacket((byte) 90, mRaceId, payload);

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

            // This reply layout differs from the link-status query: a link index sits at offset 8
            // and the address at 9 to 14. If the address does not match, or no links are reported,
            // the status is left as it is.
            if(connectionNum > 0) {
                byte connectionIndex = response_packet[8];

                // bd addr
                byte[] bleAddrBytes = Arrays.copyOfRange(response_packet, 9, 15);

                if (Arrays.equals(mBleAddr, bleAddrBytes)) {
                    cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
                }
            }
        }
        else {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend); // error response, resend
        }
    }
}
