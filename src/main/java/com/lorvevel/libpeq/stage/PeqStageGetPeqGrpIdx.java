/*
 * Sends module id 0 as a two-byte payload. On a response with id 2305, at least 10 bytes, a zero
 * byte 8 and that same module id echoed in bytes 6 and 7, it stores byte 9 as the PEQ index in the
 * manager's shared data and marks the stage complete.
 */
package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

public class PeqStageGetPeqGrpIdx extends PeqStage {
    final short MODULE_ID = 0;
    public PeqStageGetPeqGrpIdx(LorvevelPeqMgr mgr)
    {
        super(mgr);

        TAG = "";
        mRaceId = 2305;
        mRaceRespType = 91;
    }
    @Override
    protected RacePacket genCmd()
    {
        RacePacket cmd = new RacePacket((byte) 90, mRaceId);
        byte[] moduleId = Converter.shortToBytes(MODULE_ID);
        byte[] payload = new byte[]{moduleId[0], moduleId[1]};
        cmd.setPayload(payload);
        return cmd;
    }
    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType)
    {
        gLogger.d(TAG, "rx packet: " + Converter.byte2HexStr(packet));
        if(raceId != 2305)return;
        // the group index is read from packet[9]
        if(packet.length < 10)return;
        // A nonzero byte 8 returns early and leaves the stage pending.
        if(packet[8] != 0)return;
        // Byte 7 is passed before byte 6.
        short id = Converter.bytesToShort(packet[7], packet[6]);
        gLogger.d(TAG, "module id = " + id);
        if(id != MODULE_ID)return;
        gMgrPeqData.mPEQIdx = packet[9];
        mIsCompleted = true;
    }
}
