/*
 * Sends command 11280 with one byte, 1 for on and 0 for off, and tells the listener the resulting
 * state. mFlagStopWhenFail is set. On a nonzero status the listener gets 0xFF instead of the
 * requested value and the packet is marked NotSend.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_IR_SetOnOff extends MmiStage{
	byte mOnOff;
	public MmiStage_IR_SetOnOff(LorvevelMmiMgr mmiMgr, boolean onOff) {
		super(mmiMgr);
		
		TAG = "MmiStage_IR_SetOnOff";
		mOnOff = onOff ? (byte) 1 : (byte) 0;
		mRaceId = 11280;
		mRaceRespType = 91;
		mFlagStopWhenFail = true;
	}
	
	@Override
	public void genRacePackets() {
		byte[] payload = {mOnOff};//01 on 00 off
		
		RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}
	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] packet,	byte status, int raceType) {
		gLogger.d(TAG, "MmiStage_IR_SetOnOff resp packet: "  + Converter.byte2HexStr(packet));
		if (raceId != mRaceId)
				return;

		RacePacket cmd = mCmdPacketMap.get(TAG);
		if (status == 0){
			// On success the listener receives the value that was requested, not a value read from
			// the reply.
			gLorvevelMmiListenerMgr.notifyIrOnOff(mOnOff);
			cmd.setPacketStatusEnum(PacketStatusEnum.Success);
		}
		else{
			gLorvevelMmiListenerMgr.notifyIrOnOff((byte) 0xFF);
			cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
		}
	}

}
