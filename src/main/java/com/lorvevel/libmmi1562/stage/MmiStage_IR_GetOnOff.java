/*
 * Sends command 11281 with no payload and passes the state byte of a seven-byte reply to the
 * listener through notifyIrOnOff.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_IR_GetOnOff extends MmiStage{
	public MmiStage_IR_GetOnOff(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);
		
		TAG = "MmiStage_IR_GetOnOff";
		mRaceId = 11281;
		mRaceRespType = 91;
	}
	
	@Override
	public void genRacePackets() {
		RacePacket cmd = new RacePacket((byte) 90, mRaceId);
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}
	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
		gLogger.d(TAG, "MmiStage_IR_GetOnOff resp packet: "  + Converter.byte2HexStr(packet));
		
		RacePacket cmd = mCmdPacketMap.get(TAG);
		// Only a reply of exactly seven bytes is accepted; any other length records failure with
		// mStatusCode -1 and NotSend, and the listener is not called.
		if (packet.length != 7){
			mIsRespSuccess = false;
			mStatusCode = -1;
			cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
			return;
		}
		
		cmd.setPacketStatusEnum(PacketStatusEnum.Success);
		
		mIsRespSuccess = true;
		mStatusCode = 0;
		
		// Byte 6 is the last byte of the seven-byte reply.
		byte irStatus = packet[6];
		gLorvevelMmiListenerMgr.notifyIrOnOff(irStatus);
	}

}
