/*
 * Sends the parent's reclaim command to the partner: init switches to 3329 outer and 2563 inner
 * ids, and placeCmd wraps whatever packet the parent builds before queuing it under TAG.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStage_ReclaimNvkeyRelay extends MmiStage_ReclaimNvkey
{

	public MmiStage_ReclaimNvkeyRelay(LorvevelMmiMgr mmiMgr, short reclaimSize, int maxRetry) {
		super(mmiMgr, reclaimSize);
		// init runs after super, so its values override any that the parent constructor assigned.
		init();
		mMaxRetry = maxRetry;
				
	}
	public MmiStage_ReclaimNvkeyRelay(LorvevelMmiMgr mmiMgr, short reclaimSize) {
		super(mmiMgr, reclaimSize);
		init();
	}
	void init()
	{
		mRaceId = 3329;
		mRaceRespType =  93;
		mRelayRaceId = 2563;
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
