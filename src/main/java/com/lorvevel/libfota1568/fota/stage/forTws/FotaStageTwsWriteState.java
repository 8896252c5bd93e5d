/*
 * Writes one state value to the earbuds through a single state-write command. genRacePackets
 * encodes the value into the payload and files the packet under TAG, and
 * parsePayloadAndCheckCompeted marks that packet answered. Replies of another type or with a
 * non-zero status return false and set no error.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsWriteState;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStageTwsWriteState extends FotaStage {
    private static final String TAG = "FotaStageTwsWriteState";

    private int mStateEnum;

    public FotaStageTwsWriteState(LorvevelRaceOtaMgr otaMgr, int stateEnum) {
        super(otaMgr);
        mStateEnum = stateEnum;
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        // Only the low 16 bits are sent, little-endian and repeated twice; for example 0x0211
        // gives {0x11, 0x02, 0x11, 0x02}.
        byte[] payload = {(byte) (mStateEnum & 0xFF), (byte) ((mStateEnum >> 8) & 0xFF), (byte) (mStateEnum & 0xFF), (byte) ((mStateEnum >> 8) & 0xFF)};
        RacePacket cmdPacket = new RaceCmdFotaTwsWriteState(payload);
        mRaceId = cmdPacket.getRaceId();
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packets, byte status, int raceType) {
        // The type check comes before the status check, so a reply of another type never marks the
        // packet.
        if (raceType != 0x5D) {
            gLogger.d(TAG, "raceType: " + raceType);
            return false;
        }

        gLogger.d(TAG, "RACE_FOTA_WRITE_STATE resp status: " + status);
        if (status != 0) {
            return false;
        }

        RacePacket racePacket = mCmdPacketMap.get(TAG);
        if (racePacket.isRespStatusSuccess()) {
            return false;
        }

        racePacket.setIsRespStatusSuccess();
        return true;
    }
}
