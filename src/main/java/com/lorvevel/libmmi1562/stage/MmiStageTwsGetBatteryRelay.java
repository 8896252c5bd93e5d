/*
 * Asks the partner for its battery by wrapping a one-byte command 3286 in a 3329 relay packet.
 * mAgentOrClient is set to PARTNER here, and response handling comes unchanged from
 * MmiStageTwsGetBattery.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

public class MmiStageTwsGetBatteryRelay extends MmiStageTwsGetBattery {

	public MmiStageTwsGetBatteryRelay(LorvevelMmiMgr mmiMgr) {
		super(mmiMgr);
		TAG = "GetBatteryRelay";
		mAgentOrClient = AgentPartnerEnum.PARTNER.getId();
		mRaceId = 3329;
		mRaceRespType = 93;
		mRelayRaceId = 3286;
		mRelayRaceRespType = 93;
		mIsRelay = true;
	}

	@Override
	public void genRacePackets() {
		byte[] payload = { 0 };

		RacePacket cmd = createWrappedRelayPacket(new RacePacket((byte) 90, mRelayRaceId, payload));
		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);

	}

}
