/*
 * Queries the update state of both earbuds with one command and hands the two states to the
 * manager. genRacePackets queues the query under TAG, and parsePayloadAndCheckCompeted checks the
 * reply type and status before marking it answered. After that, two bytes for each earbud are read
 * from fixed positions in the reply.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsQueryState;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_00_TwsQueryState extends FotaStage {
    private static final String TAG = "FotaStage_00_TwsQueryState";

    public FotaStage_00_TwsQueryState(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        // This value is replaced by the command packet's own id in genRacePackets.
        mRaceId = 0x1C12;
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmdPacket = new RaceCmdFotaTwsQueryState();
        mRaceId = cmdPacket.getRaceId();
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packets, byte status, int raceType) {
        if (raceType != 0x5D) {
            gLogger.d(TAG, "raceType: " + raceType);
            return false;
        }

        gLogger.d(TAG, "resp status: " + status);
        if (status != 0) {
            return false;
        }

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        if (racePacket.isRespStatusSuccess()) {
            return false;
        }

        racePacket.setIsRespStatusSuccess();

        // Bytes 7 and 8 hold the agent state and bytes 9 and 10 hold the client state, in the
        // order they arrive.
        byte[] agentFotaState = {packets[7], packets[8]};
        byte[] clientFotaState = {packets[9], packets[10]};

        mOtaMgr.setAgentClientFotaState(agentFotaState, clientFotaState);

        return true;
    }
}
