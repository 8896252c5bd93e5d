package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdWriteState;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

/**
 * Writes the FOTA state of the connected device (RACE 0x1C06), the state a later query reports.
 */
public class FotaStage_WriteState extends FotaStage {
    private final int mStateEnum;

    public FotaStage_WriteState(LorvevelRaceOtaMgr otaMgr, int stateEnum) {
        super(otaMgr);
        mStateEnum = stateEnum;
        mRaceId = 0x1C06;
    }

    @Override
    public void genRacePackets() {
        // Low 16 bits of the state, low byte first: 0x0211 goes out as {0x11, 0x02}.
        byte[] payload = {(byte) (mStateEnum & 0xFF), (byte) ((mStateEnum >> 8) & 0xFF)};
        RacePacket cmd = new RaceCmdWriteState(payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }
}
