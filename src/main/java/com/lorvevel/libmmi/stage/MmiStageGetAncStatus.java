/*
 * Queries module 0x0005 with command 2305 and reports the ANC index and gain. A response counts
 * only when its id matches, packet[8] is 0 and bytes 6 and 7 decode to the same module id. The
 * status byte then chooses Success or NotSend, but the listener is notified either way.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAncStatus extends MmiStage {

    final short MODULE_ID = 0x0005;

    public MmiStageGetAncStatus(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 2305;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        byte[] moduleId = Converter.shortToBytes(MODULE_ID);
        RacePacket cmd = new RacePacket((byte) 90,
                mRaceId, moduleId);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageGetAncStatus resp packet: " + Converter.byte2HexStr(packet));
        if(raceId != mRaceId)
            return;
        if(packet[8] != (byte) 0x00)
            return;
        short id = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "module id = " + id);
        // Responses for other modules are dropped here, for example the audio-path query, which
        // uses command 2305 with module 0x000a.
        if(id != MODULE_ID)
            return;
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if(status == (byte) 0x0){
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

        // The index and gain are reported even when status is non-zero, because the notification
        // comes after the status branch.
        byte index = packet[9];
        // A 12-byte response also carries the gain; otherwise 100 is reported
        if (packet.length == 12) {
            short gain = Converter.bytesToShort(packet[11], packet[10]);
            gLorvevelMmiListenerMgr.notifyAncStatus(index, gain);
        } else
            gLorvevelMmiListenerMgr.notifyAncStatus(index, (short) 100);
    }
}
