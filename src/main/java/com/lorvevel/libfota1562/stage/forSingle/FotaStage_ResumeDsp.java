/*
 * Defines a FOTA stage that builds one RaceCmdResumeDsp packet and adds it to the inherited
 * command queue and map, keeping it for getCmd.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdResumeDsp;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

public class FotaStage_ResumeDsp extends FotaStage {

    /**
     * Construct FotaStage object.
     *
     * @param parentFotaMgr FotaMgr to which this FotaStage belongs.
     */
    public FotaStage_ResumeDsp(Lorvevel1562FotaMgr parentFotaMgr) {
        super(parentFotaMgr);

        // placeCmd keys the map by TAG, so TAG must be set before genRacePackets runs.
        this.TAG = "ResumeDsp";
        this.mRaceId = 3586;
        this.mRaceRespType = 91;
    }

    RacePacket mCmd;

    @Override
    public void genRacePackets() {
        // getCmd returns null until genRacePackets has run.
        mCmd = new RaceCmdResumeDsp();
        placeCmd(mCmd);
    }

    public RacePacket getCmd() {
        return mCmd;
    }

    @Override
    protected void placeCmd(RacePacket cmd) {
        this.mCmdPacketQueue.offer(cmd);
        this.mCmdPacketMap.put(TAG, cmd);
    }
}
