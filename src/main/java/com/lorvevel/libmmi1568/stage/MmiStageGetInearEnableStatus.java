/*
 * Reads an on/off flag for module 0x02 with the RACE query ID 0x2C83, and forwards byte 9 of the
 * reply to listeners as notifyIrOnOff.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetInearEnableStatus extends MmiStage {

    short MODULE_ID = 0x02;


    public MmiStageGetInearEnableStatus(LorvevelMmiMgr1568 mgr) {
        super(mgr);
        this.TAG = "MmiStageGetInearEnableStatus";
        this.mRaceId = 0x2C83;
        this.mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte moduleId_lo, moduleId_hi;

        // The module ID is little-endian, so the payload is {0x02, 0x00}, and the reply must echo
        // it.
        moduleId_lo = (byte) (MODULE_ID & 0xff);
        moduleId_hi = (byte) ((MODULE_ID >> 8) & 0xff);

        byte[] payload = {moduleId_lo, moduleId_hi};
        RacePacket cmd = new RacePacket((byte)0x5A, this.mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte racePktCnt, int raceOpcode) {

        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // The 10-byte minimum covers the echoed module ID at 7-8 and the flag at 9; a mismatch
        // marks the command NotSend and sets status code -1.
        if ((raceId != this.mRaceId) || (packet.length < 10) ||
                (packet[7] != (byte) (MODULE_ID & 0xff)) ||
                (packet[8] != (byte) ((MODULE_ID >> 8) & 0xff))) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            mIsRespSuccess = false;
            mStatusCode = -1;
            return;
        }
        // A nonzero racePktCnt leaves the command NotSend and sends no notification.
        if(racePktCnt == 0x00) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyIrOnOff(packet[9]);
        }
        else{
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
