/*
 * Writes a whole NV key. genRacePackets builds a RaceCmdWriteNv from the constructor's key and
 * value, queues it through placeCmd and raises the manager's response timeout to 5000 while the
 * write is pending. The response handler marks the packet Success on status 0 or NotSend
 * otherwise, then sets the timeout back to 1000. Subclasses override placeCmd to change how the
 * packet is queued.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdWriteNv;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStage_WriteNV extends MmiStage{

	private int mNvKey;
	private byte[] mNvValue;
	
	public MmiStage_WriteNV(LorvevelMmiMgr mmiMgr, int nvKey, byte[] nvValue, int maxRetry) {
		super(mmiMgr);
		init(nvKey, nvValue);
		mMaxRetry = maxRetry;
	}
	
	public MmiStage_WriteNV(LorvevelMmiMgr mmiMgr, int nvKey, byte[] nvValue) {
		super(mmiMgr);
		init(nvKey, nvValue);
	}

	void init(int nvKey, byte[] nvValue){
		mRaceId = 2561;
		mRaceRespType = 91;
		
		mNvKey = nvKey;
		mNvValue = nvValue;
		mFlagStopWhenFail = true;
	}
	

	@Override
	public void genRacePackets() {
		
		RaceCmdWriteNv cmd = new RaceCmdWriteNv(mNvKey, mNvValue);
		
		// placeCmd is the hook the relay subclass overrides to wrap the packet, so both paths
		// build the same command.
		placeCmd(cmd);
		mMmiMgr.setRespTimeout(5000);

	}
	

	@Override
	protected void placeCmd(RacePacket cmd) {
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
		
		gLogger.d(TAG,"RACE_NVKEY_WRITEFULLKEY resp status: "+ status);
		
		RacePacket cmd = mCmdPacketMap.get(TAG);
		
		if (status == 0)
			cmd.setPacketStatusEnum(PacketStatusEnum.Success);
		else
			cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
		
		// This runs on success and failure alike, so the longer timeout lasts for this one
		// response only.
		mMmiMgr.setRespTimeout(1000);
	}
	
}
