/*
 * Sends its parent's three-byte index payload to the partner: the 2561 packet is wrapped by
 * createWrappedRelayPacket and sent as 3329, and mIsRelay makes the inherited handler report
 * PARTNER.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageSetVaIndexRelay extends MmiStageSetVaIndex 
{
	public MmiStageSetVaIndexRelay(LorvevelMmiMgr mmiMgr, byte index) 
	{
		super(mmiMgr, index);
	
		mRaceId = 3329;
		mRaceRespType = 93;
		_index = index;
		mRelayRaceId = 2561;
		mRelayRaceRespType = 91;
		mIsRelay = true;
	}

	@Override
	public void genRacePackets() 
	{
		byte[] payload = {(byte) 0xEA, (byte) 0xF2,  _index};
		RacePacket cmd = createWrappedRelayPacket(new RacePacket((byte) 90, mRelayRaceId, payload));
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}
}
