/*
 * Turns ANC off by sending command 3590 with the payload 0, 11. The response is only reported to
 * the listener manager when it echoes 11 at packet[7].
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageAncOff extends MmiStage {
    public MmiStageAncOff(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 3590;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0);
        bos.write(11);

        byte[] payload = bos.toByteArray();

        RacePacket cmd = new RacePacket((byte) 90,
                mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        byte onOff = packet[7];
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // A response carrying another code, such as the 10 that MmiStageAncOn sends on the same
        // command id, is marked failed with status code -1 and is not reported to listeners.
        if(onOff != 11) {
            mIsRespSuccess = false;
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }

        gLogger.d(TAG, "MmiStageAncOff resp status: " + status);
        gLorvevelMmiListenerMgr.notifyAncTurnOff(status);
        // Listeners get every matching status; only 0 marks the queued packet Success, and any
        // other value marks it NotSend.
        if(status == (byte) 0x0){
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
