/*
 * Queries the auto-power-off setting with one RACE command for module 0x01, then reports the timer
 * flag and timeout to every listener through LorvevelMmiListenerMgr.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAutoPowerOffStatus extends MmiStage {

    short MODULE_ID = 0x01;

    public MmiStageGetAutoPowerOffStatus(LorvevelMmiMgr1568 mgr) {
        super(mgr);
        this.TAG = "MmiStageGetAutoPowerOffStatus";
        this.mRaceId = 0x2C83;
        this.mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte moduleId_lo, moduleId_hi;

        // The module ID is sent little-endian, so 0x01 becomes the payload {0x01, 0x00}.
        moduleId_lo = (byte) (MODULE_ID & 0xff);
        moduleId_hi = (byte) ((MODULE_ID >> 8) & 0xff);

        byte[] payload = {moduleId_lo, moduleId_hi};
        RacePacket cmd = new RacePacket((byte)0x5A, this.mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        // Stored under TAG so the response parser can find this packet and set its status.
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte racePktCnt, int raceOpcode) {

        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Rejects a reply with another race ID, fewer than 13 bytes, or a different module ID
        // echoed in bytes 7-8, and marks the command NotSend with status code -1.
        if ((raceId != this.mRaceId) || (packet.length < 13) ||
                (packet[7] != (byte) (MODULE_ID & 0xff)) ||
                (packet[8] != (byte) ((MODULE_ID >> 8) & 0xff))) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }

        int power_saving_status = packet[9] + (packet[10]<<8);
        // Both fields are little-endian: bytes 0x2C, 0x01 at 11-12 give time 0x2C + 0x0100 = 300.
        int time = (packet[11] & 0xFF) + ((packet[12]<<8) & 0xFF00);
        // Only a racePktCnt of 0 completes the command; any other count leaves it NotSend without
        // touching mIsRespSuccess.
        if(racePktCnt == 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            if(power_saving_status == 0) {
                gLorvevelMmiListenerMgr.notifyAutoPowerOffStatus((byte)power_saving_status, 0);
            }
            else{
                gLorvevelMmiListenerMgr.notifyAutoPowerOffStatus((byte)power_saving_status, time);
            }
        }
        else{
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
