/*
 * Sends its parent's key-action payload to the partner by wrapping the 2570 packet with
 * createWrappedRelayPacket and sending it as 3329. Setting mIsRelay in the constructor makes
 * genKeyStruct pick the opposite gesture parity and makes the inherited response handler report
 * PARTNER.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.KeyActionInfo;

public class MmiStageSetKeyActionToRamRelay extends MmiStageSetKeyActionToRam {


	public MmiStageSetKeyActionToRamRelay(LorvevelMmiMgr mmiMgr ) {
		super(mmiMgr);

		TAG = "MmiStageSetKeyActionToRamRelay";
		mRaceId = 3329;
		mRaceRespType =  93;

		mRelayRaceId = 2570;
		mRelayRaceRespType = 91;
		mIsRelay = true;
	}

	@Override
	public void genRacePackets() {
		mNvkeyValue = genKeyStruct(KeyActionInfo.gToSetGestureSetting);

		byte[] payload = mNvkeyValue;

		RacePacket cmd  = createWrappedRelayPacket(new RacePacket((byte) 90, 2570, payload));
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

}
