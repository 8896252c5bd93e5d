/*
 * Queries the transmit interval for a given agent or client role and passes the decoded role and
 * interval to the manager. The request is a type-90 packet with id 7196 and payload {0x01, role}.
 * Only type-93 replies with status 0 are parsed, and only the first of them.
 */
package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libutils.Converter;

public class FotaStage_07_TwsQueryTransmitInterval extends FotaStage {
	private static String TAG = "FotaStage_07";
	
	private byte mAgentOrClient = 0;

	public FotaStage_07_TwsQueryTransmitInterval(LorvevelRaceOtaMgr otaMgr, byte angentOrClient) {
		super(otaMgr);

		this.mAgentOrClient = angentOrClient;
		
		mRaceId = 7196;
		mRaceRespType = 93;
	}

	@Override
	public void genRacePackets() {
		byte[] payload = new byte[] { (byte)0x01, mAgentOrClient };
		RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);

		mCmdPacketQueue.offer(cmd);
		mCmdPacketMap.put(TAG, cmd);
	}

	@Override
	public boolean parsePayloadAndCheckCompeted(int raceId, byte[] payloadData, byte status, int race_type) {
		if (race_type != mRaceRespType) {
			gLogger.d(TAG, "TwsQueryTransmitInterval raceType: " + race_type);
			return false;
		}
		
		gLogger.d(TAG, "TwsQueryTransmitInterval resp status: " + status);// 0x00 for succeed.

		if (!(status == 0x00)) {
			return false;
		}

		RacePacket cmd = mCmdPacketMap.get(TAG);

		if (cmd.isRespStatusSuccess()) {
			return false;
		}

		// Byte 8 holds the role. Bytes 9 and 10 hold the interval, and the high byte (10) is
		// passed first; for example 9=0x20 and 10=0x00 give 0x0020, which is 32.
		byte agentOrClient = payloadData[8];
		// transmit interval is sent low byte first
		short transmitInterval = Converter.bytesToShort(payloadData[10], payloadData[9]);
		
		mOtaMgr.notifyTransmitInterval(agentOrClient, transmitInterval);

		// The packet is marked successful only after notifying, so repeated replies return false
		// above.
		cmd.setIsRespStatusSuccess();

		return true;
	}
}
