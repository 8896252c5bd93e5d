/*
 * Builds one command packet whose two-byte payload carries the state value given at construction,
 * queues it for sending, and registers it in the command map under the stage tag.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_00_WriteState extends FotaStage {
    /**
     * State value from the constructor; only its low 16 bits reach the payload.
     */
    private int mStateEnum;

    public FotaStage_00_WriteState(LorvevelRaceOtaMgr otaMgr, int stateEnum) {
        super(otaMgr);
        TAG = "00_WriteState";
        mRaceId = 0x1C06;
        mRaceRespType = 91;
        mStateEnum = stateEnum;
        mFotaStageIndex = FotaStageEnum.WriteState;
    }

    @Override
    public void genRacePackets() {
        byte[] value = new byte[2];
        value[0] = (byte) (mStateEnum & 0xFF);
        // The payload is little-endian, low byte first: a state of 0x0102 gives {0x02, 0x01}.
        value[1] = (byte) (mStateEnum >> 8 & 0xFF);
        RacePacket racePacket = new RacePacket((byte) 90, mRaceId, value);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }
}
