/*
 * Sends the active-FOTA preparation command for the agent or client role given to the constructor
 * and waits for its type-93 reply. mRaceId is copied from the built command, so it is only set
 * once genRacePackets has run.
 */
package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaActiveFotaPreparation;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;

public class FotaStage_00_TwsActiveFotaPreparation extends FotaStage {
	private static String TAG = "TwsActiveFota";
	
	private byte mAgentOrClient = 0;

	public FotaStage_00_TwsActiveFotaPreparation(LorvevelRaceOtaMgr otaMgr, byte angentOrClient) {
		super(otaMgr);
		this.mAgentOrClient = angentOrClient;
		mRaceRespType = 93;
	}

	@Override
	public void genRacePackets() {
		RacePacket cmd = new RaceCmdFotaActiveFotaPreparation(mAgentOrClient);
		mRaceId = cmd.getRaceId();
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public boolean parsePayloadAndCheckCompeted(int raceId, byte[] payloadData, byte status, int race_type) {
		// Replies of another type are logged and leave the stage pending. A nonzero status does
		// the same.
		if (race_type != mRaceRespType) {
			gLogger.d(TAG, "raceType: " + race_type);
			return false;
		}
		
		gLogger.d(TAG, "resp status: " + status);// 0x00 for succeed.

		if (!(status == 0x00)) {
			return false;
		}

		RacePacket cmd = mCmdPacketMap.get(TAG);

		if (cmd.isRespStatusSuccess()) {
			return false;
		}
		cmd.setIsRespStatusSuccess();

		// Byte 7 of the reply payload carries the role the device answered for; here it is only
		// logged.
		byte agentOrClient = payloadData[7];
		gLogger.d(TAG, String.format("agentOrClient: %d", (int) agentOrClient));
		
		return true;
	}
}
