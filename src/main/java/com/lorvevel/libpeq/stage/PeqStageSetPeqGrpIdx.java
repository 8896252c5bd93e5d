/*
 * Selects a PEQ group by sending module id zero followed by the index given to the constructor.
 * The stage completes only when a reply with the matching id reports a zero result byte.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageSetPeqGrpIdx extends PeqStage {
    byte mIndex;
    LorvevelPeqMgr mPeqMgr;

    public PeqStageSetPeqGrpIdx(LorvevelPeqMgr audioMgr, byte peqIndex) {
        super(audioMgr);
        mPeqMgr = audioMgr;
        mIndex = peqIndex;
        mRaceId = 0x0900;
        mRaceRespType = 0x5B;
    }

    @Override
    protected RacePacket genCmd() {
        RacePacket cmd = new RacePacket((byte)0x5A, mRaceId);
        byte[] moduleId = Converter.shortToBytes((short) 0);
        byte[] payload = new byte[]{moduleId[0], moduleId[1], mIndex};
        cmd.setPayload(payload);
        gLogger.d(TAG,"cmd: " + Converter.byte2HexStr(payload));
        return cmd;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int racePktType) {
        gLogger.d(TAG, "rx packet: " + Converter.byte2HexStr(payload));
        // Replies carrying any other id are ignored and leave the stage incomplete.
        if (raceId != 0x0900) {
            return;
        }
        // Payload byte 8 is treated as the result code. Any non-zero value returns without setting
        // mIsCompleted, so the stage stays pending.
        if (payload[8] != 0) {
            gLogger.d(TAG, "status is not success");
            return;
        }
        mIsCompleted = true;
    }
}
