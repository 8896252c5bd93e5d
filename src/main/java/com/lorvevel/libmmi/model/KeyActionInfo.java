/*
 * Models one key binding as a type, an id, an event code and a state bit mask, and converts it to
 * and from a 16-character hex record. A record built from type and event gets its mask from
 * getState, which maps each handled event code to the device states it lists. The hex-string
 * constructor, ToString and ToStruct move records to and from a packed string of eight bytes per
 * record, and ToString writes event and state low byte first.
 */
package com.lorvevel.libmmi.model;

import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;

/*
Key_type : 8bits
Key_id:    8bits
key_event: 16bits
key_state: 32bits
*/

public class KeyActionInfo {

    /* key function */
    public static final short ACTION_NONE =                         0;

    // avrcp
    public static final short AVRCP_PLAY =                          0x0053;
    public static final short AVRCP_PAUSE =                         0x0055;
    public static final short AVRCP_FORWARD =                       0x005A;
    public static final short AVRCP_BACKWARD =                      0x005B;

    // anc
    public static final short PASSTHROUGH =                         0x0090;
    public static final short ANC =                                 0x0091;
    public static final short SWITCH_ANC_AND_PASSTHROUGH =          0x0092;
    public static final short AMBIENT_AWARE =                       0x0094;

    // gsound / ama
    public static final short GSOUND_PRESS =                        0x0100;
    public static final short GSOUND_RELEASE =                      0x0101;
    public static final short GSOUND_NOTIFY =                       0x0102;
    public static final short GSOUND_VOICE_QUERY =                  0x0103;
    public static final short GSOUND_CANCEL =                       0x0104;
    public static final short AMA_START =                           0x0105;
    public static final short AMA_START_NOTIFY =                    0x0106;
    public static final short AMA_LONG_PRESS_TRIGGER_START =        0x011A;
    public static final short AMA_LONG_PRESS_TRIGGER_STOP =         0x011B;

    // xiaoai
    public static final short XIAOAI_START =                        0x010F;
    public static final short XIAOAI_START_NOTIFY =                 0x0110;
    public static final short XIAOAI_LONG_PRESS_TRIGGER_START =     0x0115;
    public static final short XIAOAI_LONG_PRESS_TRIGGER_STOP =      0x0116;

    // xiaowei
    public static final short XIAOWEI_START =                       0x0120;
    public static final short XIAOWEI_START_NOTIFY =                0x0121;
    public static final short XIAOWEI_LONG_PRESS_TRIGGER_START =    0x0123;
    public static final short XIAOWEI_LONG_PRESS_TRIGGER_STOP =     0x0124;

    // Share Mode         0x0130
    public static final short SHARE_MODE_SWITCH =                   0x0130;
    public static final short SHARE_MODE_FOLLOWER_SWITCH =          0x0131;

    // for power off/on
    public static final short POWER_OFF =                           24;

    // for peq
    public static final short SWITCH_EQ =                           0x0113;

    // for volume
    public static final short VOICE_UP =                            10;
    public static final short VOICE_DN =                            11;

    /**
     * Event codes share one 16-bit space that getState switches on, so a new code must not reuse
     * an existing value; a duplicate case label would not compile.
     */
    public static final short WAKE_UP_VOICE_ASSISTANT =             0x0020;

    public static final short WAKE_UP_VOICE_ASSISTANT_CONFIRM =     0x0021;

    public static final short WAKE_UP_VOICE_ASSISTANT_NOTIFY =      0x0022;

    /**
     * Both lists are static, so they start empty and are shared by every caller in the process.
     */
    public static List<LorvevelGestureInfo> gGotGestureSetting = new ArrayList<LorvevelGestureInfo>();
    public static List<LorvevelGestureInfo> gToSetGestureSetting = new ArrayList<LorvevelGestureInfo>();

    /**
     * keyState holds one bit per device state code, in the form getState builds.
     */
    public byte keyType;
    public short keyEvent;
    public int keyState;

    /**
     * Each record keeps its own key id: the hex-string constructor reads it, and ToString writes
     * it back. Records built from type and event get 24.
     */
    public byte keyID = 24;

    /**
     * NONE and RELEASE are both 0, so a value of 0 cannot tell them apart.
     */
    public static byte NONE =                   0;
    public static byte RELEASE =                0;
    public static byte SHORT_CLICK =            1;
    public static byte DOUBLE_CLICK =           2;
    public static byte TRIPLE_CLICK =           3;
    public static byte LONG_PRESS_1 =           4;
    public static byte LONG_PRESS_2 =           5;
    public static byte LONG_PRESS_3 =           6;
    public static byte SLONG =                  7;
    public static byte REPEAT =                 8;
    public static byte PRESS =                  9;
    public static byte LONG_PRESS_RELEASE_1 =   10;
    public static byte LONG_PRESS_RELEASE_2 =   11;
    public static byte LONG_PRESS_RELEASE_3 =   12;
    public static byte SLONG_RELEASE =          13;
    public static byte DLONG =                  14;
    public static byte DLONG_RELEASE =          15;
    public static byte INVALID =                16;

    /**
     * Device state codes are bit positions in keyState: code n sets bit 1 << n. They are
     * non-final, and getState reads their current values on each call. Every code here is below
     * 32, which an int shift needs.
     */
    public static byte BT_OFF =                     0;
    public static byte DISCONNECTED =               1;
    public static byte CONNECTABLE =                2;
    public static byte CONNECTED =                  3;
    public static byte HFP_INCOMING =               4;
    public static byte HFP_OUTGOING =               5;
    public static byte HFP_CALLACTIVE =             6;
    public static byte HFP_CALLACTIVE_WITHOUT_SCO = 7;
    public static byte HFP_TWC_INCOMING =           8;
    public static byte HFP_TWC_OUTGOING =           9;
    public static byte HFP_MULTITPART_CALL =        10;
    public static byte WIRED_MUSIC_PLAY =           16;
    public static byte A2DP_PLAYING =               24;
    public static byte STATE_HELD_ACTIVE =          25;
    public static byte STATE_FIND_ME =              26;
    public static byte STATE_VA =                   27;
    public static byte ULTRA_LOW_LATENCY_PLAYING =  28;

    /**
     * Records made this way keep the default key id and derive keyState from the event. An event
     * that getState does not handle gives a mask of 0.
     */
    public KeyActionInfo(byte keyType, short keyEvent){
        this.keyType = keyType;
        this.keyEvent = keyEvent;
        this.keyState = getState(keyEvent);
    }

    /**
     * Takes the mask as given, without checking it against the event.
     */
    public KeyActionInfo(byte keyType, short keyEvent, int keyState){
        this.keyType = keyType;
        this.keyEvent = keyEvent;
        this.keyState = keyState;
    }

    /**
     * Reads the first eight decoded bytes in the layout ToString writes: type, id, event from
     * indexes 2 and 3, then state from 4 to 7. Fewer than eight bytes throws
     * ArrayIndexOutOfBoundsException, and extra bytes are ignored.
     */
    public KeyActionInfo(String hexStr){
        byte[] bytes = Converter.hexStrToBytes(hexStr);
        keyType = bytes[0];
        keyID = bytes[1];
        // The byte at index 3 is passed first, matching ToString, which stores the low byte of
        // keyEvent at index 2 and the high byte at index 3.
        keyEvent = Converter.bytesToShort(bytes[3], bytes[2]);
        keyState = Converter.bytesToInt32(new byte[]{bytes[4], bytes[5], bytes[6], bytes[7]});
    }

    /**
     * Packs the record into eight bytes. Example: type 1, id 24, event AVRCP_PLAY (0x0053) and
     * state 0xF become 01 18 53 00 0F 00 00 00 before the hex conversion.
     */
    public String ToString(){
        int idx = 0;
        byte[] bytes = new byte[8];
        bytes[idx++] = keyType;
        bytes[idx++] = keyID;
        bytes[idx++] = (byte)(keyEvent & 0xff);
        bytes[idx++] = (byte)((keyEvent >> 8) & 0xff);
        bytes[idx++] = (byte)((keyState) & 0xff);
        bytes[idx++] = (byte)((keyState >> 8) & 0xff);
        bytes[idx++] = (byte)((keyState >> 16) & 0xff);
        bytes[idx++] = (byte)((keyState >> 24) & 0xff);
        return Converter.bytes2HexStrWithoutSeparator(bytes);
    }

    /**
     * Splits the string into 16-character records. cnt uses integer division, so 40 characters
     * give two records and the last 8 are dropped, while an empty string gives an empty list.
     */
    public static List<KeyActionInfo> ToStruct(String value){
        List<KeyActionInfo> rtn = new ArrayList<>();
        int cnt = value.length()/16;
        for(int i = 0 ; i < cnt ; i++){
            String tmp = value.substring(i*16, (i+1)*16);
            rtn.add(new KeyActionInfo(tmp));
        }
        return rtn;
    }

    // Bit mask of the device states in which the key event applies
    public int getState(short keyEvent){
        // Sets bit n for each state code n in the event's list. Example: AVRCP_PLAY lists states 0
        // to 3, so its mask is 0xF. VOICE_UP lists bits 3 to 6, 8 to 10, 16, 24, 25 and 28, which
        // gives 0x13010778.
        int rtn = 0;
        byte[] state = null;
        switch(keyEvent){

            case KeyActionInfo.ACTION_NONE:
                // Returns every bit set, the int -1, so ACTION_NONE covers all states rather than
                // none.
                return 0xffffffff;

            case KeyActionInfo.VOICE_UP:
            case KeyActionInfo.VOICE_DN:
                // The volume list covers the call and playback states but leaves out BT_OFF,
                // DISCONNECTED, CONNECTABLE, HFP_CALLACTIVE_WITHOUT_SCO, STATE_FIND_ME and
                // STATE_VA.
                state = new byte[]{ CONNECTED,
                        HFP_INCOMING,
                        HFP_OUTGOING,
                        HFP_CALLACTIVE,
                        HFP_TWC_INCOMING,
                        HFP_TWC_OUTGOING,
                        HFP_MULTITPART_CALL,
                        A2DP_PLAYING,
                        STATE_HELD_ACTIVE,
                        ULTRA_LOW_LATENCY_PLAYING,
                        WIRED_MUSIC_PLAY };
                break;

            case KeyActionInfo.POWER_OFF:
                // POWER_OFF lists every state code except BT_OFF and STATE_VA.
                state =  new byte[]{ DISCONNECTED,
                        CONNECTABLE,
                        CONNECTED,
                        HFP_INCOMING,
                        HFP_OUTGOING,
                        HFP_CALLACTIVE,
                        HFP_CALLACTIVE_WITHOUT_SCO,
                        HFP_TWC_INCOMING,
                        HFP_TWC_OUTGOING,
                        HFP_MULTITPART_CALL,
                        A2DP_PLAYING,
                        STATE_HELD_ACTIVE,
                        STATE_FIND_ME,
                        ULTRA_LOW_LATENCY_PLAYING,
                        WIRED_MUSIC_PLAY };
                break;

            case KeyActionInfo.WAKE_UP_VOICE_ASSISTANT:
            case KeyActionInfo.WAKE_UP_VOICE_ASSISTANT_CONFIRM:
            case KeyActionInfo.WAKE_UP_VOICE_ASSISTANT_NOTIFY:
            case KeyActionInfo.XIAOAI_START:
            case KeyActionInfo.XIAOAI_START_NOTIFY:
            case KeyActionInfo.XIAOWEI_START:
                state = new byte[]{ CONNECTED,
                        A2DP_PLAYING,
                        ULTRA_LOW_LATENCY_PLAYING,
                        WIRED_MUSIC_PLAY };
                break;

            case KeyActionInfo.AVRCP_PLAY:
                // AVRCP_PLAY covers only states 0 to 3, while pause, skip and SWITCH_EQ below
                // cover only their three listed states, so the two masks share no bit.
                state = new byte[]{ BT_OFF, DISCONNECTED, CONNECTABLE, CONNECTED };
                break;

            case KeyActionInfo.AVRCP_PAUSE:
            case KeyActionInfo.AVRCP_FORWARD:
            case KeyActionInfo.AVRCP_BACKWARD:
            case KeyActionInfo.SWITCH_EQ:
                state = new byte[]{ A2DP_PLAYING,
                        ULTRA_LOW_LATENCY_PLAYING,
                        WIRED_MUSIC_PLAY };
                break;

            case KeyActionInfo.PASSTHROUGH:
            case KeyActionInfo.ANC:
            case KeyActionInfo.SWITCH_ANC_AND_PASSTHROUGH:
                // These ANC events list every state except STATE_FIND_ME and STATE_VA. Order
                // within a list has no effect, because the bits are ORed together.
                state = new byte[]{ BT_OFF,
                        DISCONNECTED,
                        CONNECTABLE,
                        CONNECTED,
                        HFP_CALLACTIVE,
                        HFP_MULTITPART_CALL,
                        A2DP_PLAYING,
                        STATE_HELD_ACTIVE,
                        HFP_INCOMING,
                        HFP_OUTGOING,
                        HFP_CALLACTIVE_WITHOUT_SCO,
                        HFP_TWC_INCOMING,
                        HFP_TWC_OUTGOING,
                        ULTRA_LOW_LATENCY_PLAYING,
                        WIRED_MUSIC_PLAY
                };
                break;

            case KeyActionInfo.GSOUND_PRESS:
            case KeyActionInfo.GSOUND_NOTIFY:
            case KeyActionInfo.GSOUND_VOICE_QUERY:
            case KeyActionInfo.GSOUND_CANCEL:
            case KeyActionInfo.AMA_START:
            case KeyActionInfo.AMA_START_NOTIFY:
            case KeyActionInfo.AMA_LONG_PRESS_TRIGGER_START:
            case KeyActionInfo.AMA_LONG_PRESS_TRIGGER_STOP:
            case KeyActionInfo.XIAOWEI_START_NOTIFY:
                state =  new byte[]{ CONNECTED,
                        A2DP_PLAYING,
                        DISCONNECTED,
                        CONNECTABLE,
                        ULTRA_LOW_LATENCY_PLAYING,
                        WIRED_MUSIC_PLAY };
                break;


            case KeyActionInfo.GSOUND_RELEASE:
                // GSOUND_RELEASE lists the same states as the press group above plus the seven HFP
                // states.
                state =  new byte[]{ CONNECTED,
                        A2DP_PLAYING,
                        DISCONNECTED,
                        CONNECTABLE,
                        HFP_CALLACTIVE,
                        HFP_CALLACTIVE_WITHOUT_SCO,
                        HFP_INCOMING,
                        HFP_OUTGOING,
                        HFP_TWC_INCOMING,
                        HFP_TWC_OUTGOING,
                        HFP_MULTITPART_CALL,
                        ULTRA_LOW_LATENCY_PLAYING,
                        WIRED_MUSIC_PLAY };
                break;

            case KeyActionInfo.XIAOAI_LONG_PRESS_TRIGGER_START:
            case KeyActionInfo.SHARE_MODE_SWITCH:
                state =  new byte[]{ CONNECTED,
                        A2DP_PLAYING };
                break;

            case KeyActionInfo.XIAOAI_LONG_PRESS_TRIGGER_STOP:
            case KeyActionInfo.XIAOWEI_LONG_PRESS_TRIGGER_STOP:
                // The stop events apply only in STATE_VA, bit 27, which gives the mask 0x08000000.
                state =  new byte[]{ STATE_VA };
                break;

            case KeyActionInfo.XIAOWEI_LONG_PRESS_TRIGGER_START:
            case KeyActionInfo.SHARE_MODE_FOLLOWER_SWITCH:
                state =  new byte[]{ CONNECTABLE,
                        DISCONNECTED,
                        CONNECTED,
                        A2DP_PLAYING };
                break;

            // Any event code not handled above, such as AMBIENT_AWARE, returns rtn still at 0, a
            // mask with no states.
            default: return rtn;
        }

        // Java masks an int shift distance to five bits, so a state code of 32 or more would wrap
        // onto a low bit, and a code of 31 would set the sign bit.
        for(int i = 0 ; i < state.length ; i++)
            rtn |= (1 << state[i]);
        return rtn;
    }

}
