/*
 * Builds one request whose payload is MODULE_ID, and forwards the share-mode byte from the
 * matching reply. genRacePackets queues the packet and also stores it under TAG, so
 * parsePayloadAndCheckCompeted can find it and mark it Success or Error. Replies with another race
 * id or module id return early and leave the stored packet's status as it was.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetShareMode extends MmiStage{

    final short MODULE_ID = 0x000c;

    public MmiStageGetShareMode(LorvevelMmiMgr1568 mmiSM) {
        super(mmiSM);
        TAG = "MmiStageGetShareMode";
        mRaceId = 0x0901;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        // The two module-id bytes from Converter.shortToBytes are the whole payload; the parser
        // compares a short rebuilt from packet[6] and packet[7] against the same constant.
        byte[] pl = Converter.shortToBytes(MODULE_ID);
        RacePacket packet = new RacePacket(
                (byte) 0x5A,
                mRaceId,
                pl
        );
        mCmdPacketQueue.offer(packet);
        // Keyed by TAG, so a second call replaces the stored packet and the parser then updates
        // only the latest one.
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int type) {
        gLogger.d(TAG, "resp packet: " + Converter.byte2HexStr(packet));
        if (raceId != mRaceId)
            return;
        short moduleId = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "module id = " + moduleId);
        if (moduleId != MODULE_ID)
            return;
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // packet[8] is the result byte here; nonzero marks Error, sets mStatusCode to -1 and skips
        // the notification.
        if (packet[8] != 0) {
            gLogger.d(TAG, "status= " + Converter.byte2HexStr(packet[8]));
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
            mStatusCode = -1;
            return;
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        }
        // Reached only on a zero result byte; packet[9] goes to listeners unchanged.
        byte shareMode = packet[9];
        gLorvevelMmiListenerMgr.notifyShareModeState(shareMode);
    }
}
