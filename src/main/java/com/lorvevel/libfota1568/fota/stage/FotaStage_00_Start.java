/*
 * Builds and tracks the command that starts a FOTA session. genRacePackets queues one type-90
 * packet with id 7176 carrying the recipient and FOTA mode, and sets the global started flag on
 * RacePacket. parsePayloadAndCheckCompeted handles the reply and clears that flag again if the
 * status is nonzero.
 */
package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;

public class FotaStage_00_Start extends FotaStage {
	private static final String TAG = "FotaStage_00_Start";
	private boolean mIsTws;

	public FotaStage_00_Start(LorvevelRaceOtaMgr otaMgr, boolean isTws) {
		super(otaMgr);
		this.mRaceId = 7176;
		mIsTws = isTws;
		mRaceRespType = 93;
	}

	@Override
	public void genRacePackets() {
		byte recipient;
		byte fotaMode;
		// TWS uses recipient 0x03 and the dual settings' mode; otherwise recipient 0x01 and the
		// single settings' mode are used.
		if (mIsTws) {
			recipient = (byte) 0x03;
			fotaMode = (byte) mOtaMgr.getFotaDualSettings().fotaMode.getValue();
		} else {
			recipient = (byte) 0x01;
			fotaMode = (byte) mOtaMgr.getFotaSingleSettings().fotaMode.getValue();
		}

		RacePacket cmd = new RacePacket((byte) 90, 7176,
				new byte[] { recipient, fotaMode });

		RacePacket.setIsFotaStarted(true);

		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public boolean parsePayloadAndCheckCompeted(int raceId, byte[] payloadData, byte status, int race_type) {
		gLogger.d(TAG, "resp status: " + status);// 0x00 for succeed.

		RacePacket cmd = mCmdPacketMap.get(TAG);

		// A reply after an earlier success returns false. Any other reply finishes the stage, so a
		// failed start also returns true.
		if (cmd.isRespStatusSuccess()) {
			return false;
		}

		if (status == 0x00) {
			cmd.setIsRespStatusSuccess();
		} else {
			RacePacket.setIsFotaStarted(false);
		}

		return true;
	}
}
