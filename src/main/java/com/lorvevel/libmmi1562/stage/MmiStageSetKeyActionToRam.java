/*
 * Builds the key-action payload for command 2570 from the shared gesture list
 * KeyActionInfo.gToSetGestureSetting, queues it and handles the reply. genRacePackets calls
 * genKeyStruct, which keeps only the gestures whose id parity matches the earbud side and relay
 * flag. Each kept gesture goes through getKeyType and getGeneralKeyStruct into hex text, and the
 * joined text becomes the byte payload. parsePayloadAndCheckCompeted later fetches the same packet
 * from mCmdPacketMap by TAG to set its status.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.List;

public class MmiStageSetKeyActionToRam extends MmiStage {
	/**
	 * Payload built by the latest genRacePackets call; protected so the relay subclass fills it
	 * the same way.
	 */
	protected byte[] mNvkeyValue;

	public MmiStageSetKeyActionToRam(LorvevelMmiMgr mmiMgr ) {
		super(mmiMgr);

		TAG = "MmiStageSetKeyActionToRam";
		mRaceId = 2570;
		mRaceRespType = 91;
	}

	@Override
	public void genRacePackets() {
		// The shared static list is read at call time, so only changes made to it before this call
		// are sent.
		mNvkeyValue = genKeyStruct(KeyActionInfo.gToSetGestureSetting);

		byte[] payload = mNvkeyValue;

		RacePacket cmd = new RacePacket((byte) 90, 2570, payload);
		mCmdPacketQueue.offer(cmd);
		// Stored under TAG so the response handler can find this packet; the relay subclass
		// changes TAG and so keeps its own entry.
		mCmdPacketMap.put(TAG, cmd);
	}

	private byte getKeyType(int gesture_id)
	{
		// Gesture ids come in pairs, one odd and one even per key type: for example 3 and 4 both
		// give DOUBLE_CLICK. genKeyStruct uses the parity to pick a side.
		switch(gesture_id)
		{
		case 1:
		case 2:
			return KeyActionInfo.TAP;

		case 3:
		case 4:
			return KeyActionInfo.DOUBLE_CLICK;

		case 5:
		case 6:
			return KeyActionInfo.LONGPRESS;

		case 7:
		case 8:
			return KeyActionInfo.TRIPLE_CLICK;

		default:
			// An unknown gesture id gives -1, which is still used as the key type if its action id
			// matches a case.
			return -1;
		}
	}

	// Maps an action id to its key event code; unknown action ids produce no entry
	protected String getGeneralKeyStruct(int gesture_id, int action_id)
	{
		// Stays empty when action_id has no case (4 or 9, for example), so that gesture adds
		// nothing to the payload; action 3 instead yields one entry with event code 148.
		String rtn = "";
		KeyActionInfo info;

		byte key_type = getKeyType(gesture_id);

		switch(action_id)
		{
		case 0:
			info = new KeyActionInfo(key_type, (short) 0);
			rtn += info.ToString();
			break;

		case 1:
			info = new KeyActionInfo(key_type, (short) 10);
			rtn += info.ToString();
			break;

		case 2:
			info = new KeyActionInfo(key_type, (short) 11);
			rtn += info.ToString();
			break;

		case 3:
			info = new KeyActionInfo(key_type, (short) 148);
			rtn += info.ToString();
			break;

		case 5:
			info = new KeyActionInfo(key_type, (short) 139);
			rtn += info.ToString();
			break;

		case 6:
			info = new KeyActionInfo(key_type, (short) 90);
			rtn += info.ToString();
			break;

		case 7:
			info = new KeyActionInfo(key_type, (short) 91);
			rtn += info.ToString();
			break;

		case 8:
			info = new KeyActionInfo(key_type, (short) 83);
			rtn += info.ToString();
			break;

		case 10:
			info = new KeyActionInfo(key_type, (short) 189);
			rtn += info.ToString();
			break;

		case 160:
			info = new KeyActionInfo(key_type, (short) 51);
			rtn += info.ToString();
			break;

		case 208:
			info = new KeyActionInfo(key_type, (short) 97);
			rtn += info.ToString();
			break;
		}

		return rtn;

	}

	protected byte[] genKeyStruct(List<LorvevelGestureInfo> gesture_setting)
	{
		String rtn="";

		for(int i=0; i<gesture_setting.size();i++)
		{

			LorvevelGestureInfo info = gesture_setting.get(i);

			if (!mIsRelay)
			{
				// Without relay, agent-right keeps even gesture ids and agent-left keeps odd ones:
				// with ids 1 to 8 and gIsAgentRight true, only 2, 4, 6 and 8 are kept.
				if ((gIsAgentRight && info.getGestureId() % 2 == 0) || (!gIsAgentRight && info.getGestureId() % 2 == 1  ))
					rtn += getGeneralKeyStruct(info.getGestureId(), info.getActionId());
			}
			else
			{
				// Relay reverses the parity, so agent-right then keeps the odd ids 1, 3, 5 and 7.
				if ((!gIsAgentRight && info.getGestureId() % 2 == 0) || (gIsAgentRight && info.getGestureId() % 2 == 1 ))
					rtn += getGeneralKeyStruct(info.getGestureId(), info.getActionId());
			}
		}

		// If no gesture matched, or every matched action was unknown, one NONE entry is sent
		// instead, so the payload is never empty.
		if(rtn.isEmpty())
		{
			KeyActionInfo info = new KeyActionInfo(KeyActionInfo.NONE,
					(short) 0, 0);
			
			rtn += info.ToString();
		}

		return Converter.hexStrToBytes(rtn);
	}

	@Override
	public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
		gLogger.d(TAG, "MmiStageSetKeyActionToRam " + (mIsRelay ? "Relay" : "") +  " resp packet: "  + Converter.byte2HexStr(packet));
		
		// Other race ids are ignored; the relay subclass shares this check because its inner
		// command is also 2570.
		if (raceId != 2570)
			return;

		RacePacket cmd = mCmdPacketMap.get(TAG);
		// The listener gets the side id and raw status before the status is checked, so failures
		// are reported as well.
		gLorvevelMmiListenerMgr.notifyReloadNv( (mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), status);
		if (status == 0) {
			cmd.setPacketStatusEnum(PacketStatusEnum.Success);
			mIsRespSuccess = true;
			mStatusCode = 0;
		}
		else {
			// A nonzero status only marks the packet NotSend; mIsRespSuccess and mStatusCode are
			// not touched here.
			cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
		}
	}

}
