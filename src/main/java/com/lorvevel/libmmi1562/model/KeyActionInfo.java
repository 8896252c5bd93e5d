/*
 * Holds one key-to-action entry: key type, key ID, a 16-bit event code and a 32-bit state bitmask,
 * plus constant tables of event codes, key types and state numbers. ToString writes an entry as 8
 * bytes (16 hex characters), and the String constructor reads that layout back. ToStruct cuts a
 * concatenated string into consecutive 16-character records. getState builds a default state mask
 * for an event by setting bit n for each allowed state number n.
 */
package com.lorvevel.libmmi1562.model;

import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;

public class KeyActionInfo { 
	
	public final static short ACTION_NONE = 0x0000;
	public static final short POWER_OFF = 0x0018;
	public static final short VOICE_UP = 0x000A;
	public static final short VOICE_DN = 0x000B;
	public static final short SET_VOICE_RECOGNITION = 0x0033;
	public static final short AVRCP_PLAY = 0x0053;
	public static final short AVRCP_FORWARD = 0x005A;
	public static final short AVRCP_BACKWARD = 0x005B;
	public static final short ACPCALL = 0x003B;
	public static final short PEQ_GROUP_CHANGE = 0x0061;
	public static final short ANC_SWITCH =  0x0094;
	public static final short AIROTHRU = 0x008B;
	public static final short SWITCH_ANC_AND_PASSTHROUGH = 0x00BD;
	
	/**
	 * Public static lists, so every user of the class shares the same two instances.
	 */
	public static List<LorvevelGestureInfo> gGotGestureSetting = new ArrayList<LorvevelGestureInfo>();
	public static List<LorvevelGestureInfo> gToSetGestureSetting = new ArrayList<LorvevelGestureInfo>();
	
	public byte keyID = (byte)0x00;

	/**
	 * NONE and TAP share the value 0x00, so a stored type of 0 cannot tell them apart.
	 */
	public static byte 	// key type
			NONE = (byte)0x00,
			TAP = (byte)0x00, 
			PRESS = (byte)0x01, 
			PRESS_RELEASE = (byte)0x02, 
			LONGPRESS = (byte)0x03, 
			LONGPRESS_RELEASE = (byte)0x04,
			DOUBLE_CLICK = (byte)0x05,
			TRIPLE_CLICK = (byte)0x06,
            LONGLONGPRESS  = (byte)0x07,
            LONGLONGPRESS_RELEASE = (byte)0x08,
            EXTREMELY_LONGPRESS = (byte)0x09,
            EXTREMELY_LONGPRESS_RELEASE = (byte)0x0A,
            REPEAT = (byte)0x0B,
            DOWN = (byte)0x0C,
            UP = (byte)0x0D,
            ACTION_NUM = (byte)0x0E,
            BUTTON_SEQUENCE1_TIMEOUT = (byte)0x0F;	
	
			/**
			 * Each state number is used by getState as a bit position in keyState.
			 */
			public static byte // state
			OFF = (byte)0,
			CONDISCABLE = (byte)1,
			CONNECTABLE = (byte)2,
			CONNECTED = (byte)3,
			HFP_INCOMING = (byte)4,
			HFP_OUTGOING = (byte)5,
			HFP_CALLACTIVE = (byte)6,
			HFP_CALLACTIVE_WITHOUT_SCO = (byte)7,
			HFP_CAIMG = (byte)8,
			HFP_CAOGG = (byte)9,
			HFP_CAMULTY = (byte)10,
			FAKEON = (byte)11,
			FAKEOFF = (byte)12,
			DETACHING_LINK = (byte)13,
			TEST_MODE = (byte)14,
			FM = (byte)15,
			LINE_IN = (byte)16,	
			UPDATING = (byte)17,
			UPDATED_OK = (byte)18,
			UPDATED_FAIL = (byte)19,
			VOICE_PROMPT_LANG_SELECT = (byte)20,
			AWS_PAIRING = (byte)21,
			INQUIRY = (byte)22,
			MP_STATE = (byte)23,
			MP3 = (byte)24,
			TOTAL_STATE_NO = (byte)31;
	
	public byte 	keyType;
	public short	keyEvent;
	public int		keyState;
	
	/**
	 * The state mask is derived from the event through getState, so an event of 0 yields -1,
	 * meaning all bits set.
	 */
	public KeyActionInfo(byte type, short event) {

		keyType = type;
		keyEvent = event;
		keyState = getState(event);
	}
	
	/**
	 * Takes the state mask as given, with no check against getState.
	 */
	public KeyActionInfo(byte type, short event, int state) {

		keyType = type;
		keyEvent = event;
		keyState = state;
	}
	
	/**
	 * Expects at least 8 bytes: type, ID, event low/high, then state low to high, as ToString
	 * writes them.
	 */
	public KeyActionInfo(String value) {
		
		byte[] bytes = Converter.hexStrToBytes(value);
		
		keyType = bytes[0];

		keyID = bytes[1];
		
		// Index 3 is passed before index 2 to match ToString, which writes the event's low byte at
		// index 2.
		keyEvent = Converter.bytesToShort(bytes[3], bytes[2]);

		// The four state bytes are passed in stored order, lowest byte first as ToString writes
		// them; fewer than 8 decoded bytes throws an index exception.
		keyState = Converter.bytesToInt32(new byte[] {bytes[4], bytes[5], bytes[6], bytes[7]});
	}
	
	public String ToString() {
		
		// Each field is split low byte first; the masks keep negative values intact, so a keyState
		// of -1 becomes FF FF FF FF.
		byte[] bytes = {keyType, keyID, (byte)(keyEvent & 0x00FF), (byte)((keyEvent >> 8) & 0x00FF),
											(byte)(keyState & 0x000000FF),(byte)((keyState >> 8) & 0x000000FF),
											(byte)((keyState >> 16) & 0x000000FF),(byte)((keyState >> 24) & 0x000000FF)};
		
		String rtn = Converter.bytes2HexStrWithoutSeparator(bytes);
		
		return rtn;
	}

	
	public static List<KeyActionInfo> ToStruct(String value) {
		
		List<KeyActionInfo> rtn = new ArrayList<KeyActionInfo>();
		
		// Integer division drops any trailing partial record; a 40-character string gives two
		// entries and ignores the last 8 characters.
		int cnt = value.length() / 16;
		
		for (int i = 0; i < cnt; i++){
				
			String tmp = value.substring(i * 16, (i+1) * 16);
			rtn.add(new KeyActionInfo(tmp));
		}
		
		return rtn; 
	}

	public static int getState(short event) {
		
		byte[] state = null;
		
		int rtn = 0;
		
		// ACTION_NONE maps to -1 rather than an empty mask.
		if (event == 0)
			return -1;
		
		switch (event) {
		case PEQ_GROUP_CHANGE:	
		case AVRCP_BACKWARD:	
		case AVRCP_FORWARD:	
		case AVRCP_PLAY:		
		case SET_VOICE_RECOGNITION:
			// A single state gives a single bit: CONNECTED is 3, so AVRCP_PLAY yields 1 << 3 = 8.
			state = new byte[] {CONNECTED};
			break;
			
		case VOICE_UP:	
		case VOICE_DN:		
			state = new byte[] {
					CONNECTED,HFP_INCOMING,HFP_OUTGOING,HFP_CALLACTIVE,HFP_CAIMG,HFP_CAOGG,HFP_CAMULTY,LINE_IN, MP3
			};
			break;
			
		case AIROTHRU:
		case ANC_SWITCH:
		case SWITCH_ANC_AND_PASSTHROUGH:
			state = new byte[] {CONDISCABLE, CONNECTABLE, CONNECTED,
					HFP_INCOMING,HFP_OUTGOING,HFP_CALLACTIVE,HFP_CALLACTIVE_WITHOUT_SCO,HFP_CAIMG,HFP_CAOGG,HFP_CAMULTY};
			break;

		// Events not listed get an empty array, so the loop leaves the mask at 0.
		default:
			state = new byte[] {};
			break;
		}
		
		for (int i = 0; i < state.length; i++) {
			
			rtn |= (1 << state[i]);
		}
		
		return rtn;
	}
}
