/*
 * Sends a cancel command with id 7171 and payload {0x07, recipient, reason}, using a 3-second
 * response timeout. On the first successful reply it clears the global FOTA-started flag and
 * reports a user cancellation to the manager, both as a message and as an error code.
 */
package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;

public class FotaStage_06_Cancel extends FotaStage {
	private static final String TAG = "FotaStage_06_Cancel";
	private boolean mIsTws = false;
	private byte mReason;

	public FotaStage_06_Cancel(LorvevelRaceOtaMgr otaMgr, boolean isTws, byte reason) {
		super(otaMgr);
		this.mRaceId = 7171;
		mIsTws = isTws;
		mReason = reason;
		mRspTimeoutMs = 3_000;
	}

	@Override
	public void genRacePackets() {
		byte recipient;

		// Recipient is 0x03 for TWS and 0x01 otherwise, matching the start stage.
		if (mIsTws) {
			recipient = (byte) 0x03;
		} else {
			recipient = (byte) 0x01;
		}

		byte[] payload = new byte[] { (byte) 0x07, recipient, mReason };

		RacePacket cmd = new RacePacket((byte) 90, 7171, payload);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public boolean parsePayloadAndCheckCompeted(int raceId, byte[] payloadData, byte status, int race_type) {
		gLogger.d(TAG, "resp status: " + status);// 0x00 for succeed.

		// A nonzero status leaves the stage pending and does not clear the started flag.
		if (!(status == 0x00)) {
			return false;
		}

		RacePacket cmd = mCmdPacketMap.get(TAG);

		if (cmd.isRespStatusSuccess()) {
			return false;
		}

		// Clearing the flag before notifying means listeners already see the session as stopped.
		RacePacket.setIsFotaStarted(false);
		cmd.setIsRespStatusSuccess();

		mOtaMgr.notifyAppListenerError("User cancel FOTA");

		mOtaMgr.notifyErrorCode(LorvevelFotaErrorEnum.USER_CANCELED);

		return true;
	}
}
