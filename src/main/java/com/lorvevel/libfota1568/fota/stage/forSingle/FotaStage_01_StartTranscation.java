/*
 * Sends the start-transaction command with race id 7178 and completes on the first reply whose
 * status is 0. Nonzero statuses, and replies after that success, return false and change nothing.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdStartTransaction;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_01_StartTranscation extends FotaStage {
	private static final String TAG = "FotaStage_01_StartTranscation";

	public FotaStage_01_StartTranscation(LorvevelRaceOtaMgr otaMgr) {
		super(otaMgr);
		this.mRaceId = 7178;
	}

	@Override
	public void genRacePackets() {
		RacePacket cmd = new RaceCmdStartTransaction();
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public boolean parsePayloadAndCheckCompeted(int raceId, byte[] payloadData, byte status, int race_type) {
		gLogger.d(TAG, "RACE_FOTA_START_TRANSCATION resp status: " + status);// 0x00 for succeed.

		if (!(status == 0x00)) {
			return false;
		}

		RacePacket cmd = mCmdPacketMap.get(TAG);

		// The success flag on the stored packet makes duplicate replies harmless, so completion is
		// reported once.
		if (cmd.isRespStatusSuccess()) {
			return false;
		}

		cmd.setIsRespStatusSuccess();

		return true;
	}
}
