/*
 * Sends the same NV write to the partner: init sets 3329 outer and 2561 inner ids and the relay
 * flag, and placeCmd wraps the RaceCmdWriteNv. The timeout changes and status checks are inherited
 * unchanged.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStage_WriteNVRelay extends MmiStage_WriteNV 
{

	public MmiStage_WriteNVRelay(LorvevelMmiMgr mmiMgr, int nvKey, byte[] nvValue, int maxRetry) {
		// The retry count is set after init, not passed to the parent's four-argument constructor.
		super(mmiMgr, nvKey, nvValue);
		init();
		mMaxRetry = maxRetry; 
	}
	public MmiStage_WriteNVRelay(LorvevelMmiMgr mmiMgr, int nvKey, byte[] nvValue) {
		super(mmiMgr, nvKey, nvValue);
		init();
	}
	void init()
	{
		mRaceId = 3329;
		mRaceRespType =  93;
		mRelayRaceId = 2561;
		mRelayRaceRespType = 91;
		mIsRelay = true;
	}
	@Override
	protected void placeCmd(RacePacket cmd) 
	{
		RacePacket relayCmd = createWrappedRelayPacket(cmd);
		mCmdPacketQueue.offer(relayCmd);
		mCmdPacketMap.put(TAG, relayCmd);
	}

}
