/*
 * Queries the device's stored FOTA state with id 7172. On the first successful reply it hands the
 * two state bytes at payload offsets 7 and 8 to the manager as history state.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdQueryState;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_00_QueryState extends FotaStage {
	private static final String TAG = "FotaStage_00_QueryState";

	public FotaStage_00_QueryState(LorvevelRaceOtaMgr otaMgr) {
		super(otaMgr);
		this.mRaceId = 7172;
	}

	@Override
	public void genRacePackets() {
		RacePacket cmd = new RaceCmdQueryState();
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public boolean parsePayloadAndCheckCompeted(int raceId, byte[] payloadData, byte status, int race_type) {
		gLogger.d(TAG, "RACE_FOTA_QUERY_STATE resp status: " + status);// 0x00 for succeed.

		// A nonzero status or a repeated reply returns false, so the stage completes only once.
		if (!(status == 0x00)) {
			return false;
		}

		RacePacket cmd = mCmdPacketMap.get(TAG);

		if (cmd.isRespStatusSuccess()) {
			return false;
		}

		cmd.setIsRespStatusSuccess();

		// This reads indexes 7 and 8, so a successful reply must carry at least 9 payload bytes.
		byte[] queryState = new byte[] { payloadData[7], payloadData[8] };

		mOtaMgr.setHistoryState(queryState);

		return true;
	}
}
