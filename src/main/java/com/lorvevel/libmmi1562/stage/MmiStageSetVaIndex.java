/*
 * Sends command 2561 with a three-byte payload that ends in the index given to the constructor.
 * The response status is forwarded to the listener as AGENT, or as PARTNER when the relay subclass
 * has set mIsRelay.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageSetVaIndex extends MmiStage 
{
	/**
	 * Last payload byte; protected so MmiStageSetVaIndexRelay reuses it.
	 */
	protected byte _index = 0;

	public MmiStageSetVaIndex(LorvevelMmiMgr mmiMgr, byte index) 
	{
		super(mmiMgr);

		_index = index;
		mRaceId = 2561;
		mRaceRespType = 91;
		
	}

	@Override
	public void genRacePackets() 
	{
		byte[] payload = {(byte) 0xEA, (byte) 0xF2,  _index};
		RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) 
	{
		gLogger.d(TAG, "MmiStageSetVaIndex " + (mIsRelay ? "Relay" : "")  + " resp status: " + status);
		
		// The status only reaches the listener: below, the packet is marked Success and
		// mIsRespSuccess set whatever the status or race id.
		gLorvevelMmiListenerMgr.notifySetVaIndex( (mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), status);
		RacePacket cmd = mCmdPacketMap.get(TAG);

		cmd.setPacketStatusEnum(PacketStatusEnum.Success);
		mIsRespSuccess = true;
		mStatusCode = 0;
	}
}
