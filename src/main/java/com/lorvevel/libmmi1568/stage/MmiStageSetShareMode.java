/*
 * Sends a mode byte for MODULE_ID 0x000c and reports the device's result byte from a matching
 * reply. The payload is the two module-id bytes from Converter.shortToBytes followed by mMode, and
 * the packet is queued and stored under TAG. Replies with another race id or module id return
 * early and leave the stored packet's status unchanged.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageSetShareMode extends MmiStage{

    final short MODULE_ID = 0x000c;
    byte mMode;

    public MmiStageSetShareMode( LorvevelMmiMgr1568 mmiSM, byte mode) {
        super(mmiSM);
        TAG = "MmiStageSetShareMode";
        mMode = mode;

        mRaceId = 0x0900;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte[] pl = new byte[3];
        // Uses the same conversion as MmiStageGetShareMode, so both stages produce the module id
        // bytes in the same order.
        byte[] moduleId = Converter.shortToBytes(MODULE_ID);

        System.arraycopy(moduleId, 0, pl, 0, 2);
        // mMode is sent exactly as given, with no range check.
        pl[2] = mMode;

        RacePacket cmd = new RacePacket(
                (byte) 0x5A, mRaceId, pl);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int type) {
        gLogger.d(TAG, "resp packet: "+Converter.byte2HexStr(packet));
        if (raceId != mRaceId)
            return;
        // packet[7] is passed first and packet[6] second, the same order MmiStageGetShareMode uses
        // to rebuild the module id.
        short moduleId = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "module id = " + moduleId);
        if (moduleId != MODULE_ID)
            return;
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // packet[8] is the result byte here; nonzero marks Error and sets mStatusCode to -1
        // without notifying.
        if(packet[8] != 0x00) {
            gLogger.d(TAG, "status= "+Converter.byte2HexStr(packet[8]));
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
            mStatusCode = -1;
        }else{
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            // packet[8] is zero on this branch, so listeners receive 0.
            gLorvevelMmiListenerMgr.notifySetShareModeStatus(packet[8]);
        }

    }


}
