/*
 * Queues one command with id 7173 and no payload, then sets gIsDoingCommit to true once it is
 * queued.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

public class FotaStage_05_DetachReset extends FotaStage {
    public FotaStage_05_DetachReset(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "05_DetachReset";
        mRaceId = 7173;
    }

    @Override
    public void genRacePackets(){
        RacePacket cmd = new RacePacket((byte) 0x5a, 7173);
        placeCmd(cmd);
        gIsDoingCommit = true;
    }

    @Override
    protected void placeCmd(RacePacket cmd) {
        // Only queues the command; unlike the ROFS version stage, it is not recorded in
        // mCmdPacketMap.
        mCmdPacketQueue.offer(cmd);
    }

}
