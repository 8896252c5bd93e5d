/*
 * Turns ANC or pass-through on with command 3590. The payload is 0, 10 and the filter byte, plus a
 * mode byte only when the three-argument constructor was used. A response is accepted only when
 * packet[7] echoes 10. Its status then goes to the pass-through or the ANC-on listener, depending
 * on the filter, and status 0 marks the queued packet Success.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageAncOn extends MmiStage {
    private byte mFilter;
    private byte mMode;
    /**
     * Set by whichever constructor ran; it decides whether the payload is three or four bytes
     * long.
     */
    private boolean mHasModeParam = false;
    public MmiStageAncOn(LorvevelMmiMgr mgr, byte filter) {
        super(mgr);
        mHasModeParam = false;
        mFilter = filter;
        mRaceId = 3590;
        mRaceRespType = 91;
    }

    public MmiStageAncOn(LorvevelMmiMgr mgr, byte filter, byte mode) {
        super(mgr);
        mHasModeParam = true;
        mFilter = filter;
        mMode = mode;
        mRaceId = 3590;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0);
        bos.write(10);
        bos.write(mFilter);
        if (mHasModeParam)
            bos.write(mMode);


        byte[] payload = bos.toByteArray();

        RacePacket cmd = new RacePacket((byte) 90,
                mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        byte onOff = packet[7];
        // Other codes are ignored without touching the packet's status or mStatusCode, unlike
        // MmiStageAncOff, which marks them failed.
        if(onOff != 10) {
            return;
        }
        gLogger.d(TAG, "MmiStageAncOn resp status: " + status);
        // Filters from 5 upward are pass-through modes
        if (mFilter >= 5)
            gLorvevelMmiListenerMgr.notifyPassThrough(status);
        else
            gLorvevelMmiListenerMgr.notifyAncTurnOn(status);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        if(status == (byte) 0x0){
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
