/*
 * Sends command 4353 with a two-byte payload whose first byte depends on the follower flag given
 * to the constructor, then passes the status byte of the reply to the listener.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageSetShareMode extends MmiStage {
	
	boolean mIsFollower=false;
	public MmiStageSetShareMode(LorvevelMmiMgr mmiMgr, boolean isFollower) 
	{
		super(mmiMgr);
		
		TAG = "MmiStageSetShareMode";
		mIsFollower = isFollower;
		mRaceId = 4353;
		mRaceRespType = 91;
		
	}

	@Override
	public void genRacePackets() {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The first byte is 0xb6 for a follower and 0xb5 otherwise; the second byte is 0 in both
		// cases.
		if (mIsFollower)
		{
			bos.write(0xb6);
			bos.write(0x00);
		}
		else 
		{
			bos.write(0xb5);
			bos.write(0x00);
		}
		byte[] payload = bos.toByteArray();
		RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}
	

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) 
	{
		gLogger.d(TAG, "resp packet: "  + Converter.byte2HexStr(packet));
		
		if (raceId != mRaceId)
			return;
		
		RacePacket cmd = mCmdPacketMap.get(TAG);

		// Byte 6 holds the response status, 0 means success
		byte isSuccess = packet[6];

		// The listener gets the status byte either way; only zero marks the packet Success, and
		// otherwise its packet status stays as it was, with mIsRespSuccess not set in either
		// branch.
		if (isSuccess == 0)
		{
			gLorvevelMmiListenerMgr.notifySetShareModeStatus(isSuccess);
			cmd.setPacketStatusEnum(PacketStatusEnum.Success);
		}
		else
		{
			gLorvevelMmiListenerMgr.notifySetShareModeStatus(isSuccess);
		}
	}
}
