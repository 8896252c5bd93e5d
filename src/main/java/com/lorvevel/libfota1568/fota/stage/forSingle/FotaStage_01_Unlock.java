/*
 * Sends a flash protect-bit command with race id 1794 and a single zero byte, then completes on
 * the first reply with status 0.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdFlashSetProtectBit;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_01_Unlock extends FotaStage {
	private static final String TAG = "FotaStage_01_Unlock";

	public FotaStage_01_Unlock(LorvevelRaceOtaMgr otaMgr) {
		super(otaMgr);
		this.mRaceId = 1794;
	}

	@Override
	public void genRacePackets() {
		// The payload holds only the byte 0x00 passed to the protect-bit command; this stage never
		// sends another value.
		RacePacket cmd = new RaceCmdFlashSetProtectBit(new byte[] { 0x00 });
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public boolean parsePayloadAndCheckCompeted(int raceId, byte[] payloadData, byte status, int race_type) {
		gLogger.d(TAG, "RACE_FLASH_SET_PROTECT_BIT resp status: " + status);// 0x00 for succeed.

		// A failed reply returns false without marking the packet, so a later success can still
		// complete the stage.
		if (!(status == 0x00)) {
			return false;
		}

		RacePacket cmd = mCmdPacketMap.get(TAG);

		if (cmd.isRespStatusSuccess()) {
			return false;
		}

		cmd.setIsRespStatusSuccess();

		return true;
	}
}
