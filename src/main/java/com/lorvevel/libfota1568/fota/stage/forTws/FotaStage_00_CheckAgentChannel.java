/*
 * Sends one RACE 0x0CD4 query with no payload and stores in the OTA manager whether the agent
 * earbud is the right one.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

/**
 * Asks which side the agent is on (RACE 0x0CD4); byte 7 of the reply is 1 for right.
 */
public class FotaStage_00_CheckAgentChannel extends FotaStage {
    public FotaStage_00_CheckAgentChannel(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceId = 0x0CD4;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        // Keyed by TAG because only one command is sent; the reply handler looks it up with the
        // same key.
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        // Byte 7 must be present; a failed status or short reply leaves the command unanswered.
        if (status != 0 || packet.length < 8) {
            return false;
        }
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // A repeated reply for a command already answered is ignored.
        if (cmd.isRespStatusSuccess()) {
            return false;
        }
        cmd.setIsRespStatusSuccess();
        // Any value other than 0x01 is taken as left.
        mOtaMgr.setAgentIsRight(packet[7] == 0x01);
        return true;
    }
}
