/*
 * Builds a key-to-action table from the shared gesture list and writes it to NV key 0xF2E7 in one
 * RacePacket. genRacePackets calls genKeyStruct on KeyActionInfo.gToSetGestureSetting.
 * genKeyStruct keeps only the gestures whose odd or even id matches the side chosen by
 * gIsAgentRight and mIsRelay. For each kept gesture, getGeneralKeyStruct uses getKeyType to turn
 * the gesture and action pair into hex-string entries. The joined hex string becomes the NV value,
 * the key id is put in front of it, and the packet is queued and stored under TAG. When the
 * response arrives, parsePayloadAndCheckCompeted reports its status to listeners and marks the
 * stored packet as sent successfully or not sent.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.List;

public class MmiStageSetKeyMap extends MmiStage {


    /**
     * Struct bytes from the most recent genRacePackets call, without the two key-id bytes in
     * front.
     */
    protected byte[] mNvkeyValue;


    /**
     * Sends directly with race id 0x0A01 and expects response type 0x5B; relay subclasses
     * overwrite these values after this constructor runs.
     */
    public MmiStageSetKeyMap(LorvevelMmiMgr lorvevelMmiMgr) {
        super(lorvevelMmiMgr);
        TAG = "MmiStageSetKeyMap";
        mRaceId = 0x0A01;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {

        // The gesture list is read now, so changes made to gToSetGestureSetting after this call do
        // not reach the queued packet.
        mNvkeyValue = genKeyStruct(KeyActionInfo.gToSetGestureSetting);

        short mNvkeyId = (short) 0xF2E7;

        // Layout is key id low byte, key id high byte, then the struct: 0xF2E7 gives E7 F2, so a
        // 4-byte struct yields a 6-byte payload.
        byte[] payload = new byte[2 + mNvkeyValue.length];
        payload[0] = (byte) (mNvkeyId & 0xFF);
        payload[1] = (byte) ((mNvkeyId >> 8) & 0xFF);
        System.arraycopy(mNvkeyValue, 0, payload, 2, mNvkeyValue.length);
        // The packet is both queued for sending and kept in mCmdPacketMap under TAG, which is how
        // the response handler finds it to set its status.
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);

    }

    /**
     * Maps a gesture id to a key type: each left/right pair (1-2, 3-4, up to 9-10) shares one type
     * through case fall-through, and any other id, including 0, gives 0xFF.
     */
    private byte getKeyType(int gesture_id) {
        switch (gesture_id) {
            case 1:
                //Agent_Short_Left
            case 2:
                //Agent_Short_Right
                return KeyActionInfo.SHORT_CLICK;
            case 3:
                //Agent_Double_Left
            case 4:
                //Agent_Double_Right
                return KeyActionInfo.DOUBLE_CLICK;
            case 5:
                //Agent_Long_Left
            case 6:
                //Agent_Long_Right
                return KeyActionInfo.LONG_PRESS_2;
            case 7:
                //Agent_Triple_Left
            case 8:
                //Agent_Triple_Right
                return KeyActionInfo.TRIPLE_CLICK;
            case 9:
                //Agent_Double_Long_Left
            case 10:
                //Agent_Double_Long_Right
                return KeyActionInfo.DLONG;
            default:
                return (byte)0xFF;
        }
    }

    /**
     * Returns the joined hex strings of zero or more KeyActionInfo entries for one gesture and
     * action; unlisted action ids, such as 4 or 9, return an empty string, so that gesture adds
     * nothing. Most actions give one entry with the gesture's key type; action 8 gives two, and
     * several of the 0xa1-0xaa actions give a multi-entry sequence whose key types are fixed
     * rather than taken from the gesture.
     */
    protected String getGeneralKeyStruct(int gesture_id, int action_id) {
        String rtn = "";

        // For an unknown gesture id this is 0xFF, and the single-entry actions below still write
        // that value into their entry.
        byte key_type = getKeyType(gesture_id);

        switch (action_id) {
            case 0:
                //None
            {
                KeyActionInfo info = new KeyActionInfo(key_type, (short) 0);
                rtn += info.ToString();
            }
            break;
            case 1:
                //Disconnect
            {
                KeyActionInfo info = new KeyActionInfo(key_type, (short) 10);
                rtn += info.ToString();
            }
            break;
            case 2:
                //Reconnect
            {
                KeyActionInfo info = new KeyActionInfo(key_type, (short) 11);
                rtn += info.ToString();
            }
            break;
            case 3:
                //Volume_Up
            {
                KeyActionInfo info = new KeyActionInfo(key_type, (short) 145);
                rtn += info.ToString();
            }
            break;
            case 5:
                //Volume_Down
            {
                KeyActionInfo info = new KeyActionInfo(key_type, (short) 144);
                rtn += info.ToString();
            }
            break;
            case 6:
                //Forward
            {
                KeyActionInfo info = new KeyActionInfo(key_type, (short) 90);
                rtn += info.ToString();
            }
            break;
            case 7:
                //Rewind
            {
                KeyActionInfo info = new KeyActionInfo(key_type, (short) 91);
                rtn += info.ToString();
            }
            break;
            case 8:
                //Play/Pause
            {
                // Example: gesture 6 with action 8 gives LONG_PRESS_2 and two entries in this
                // order, code 83 then code 85.
                KeyActionInfo play_info = new KeyActionInfo(key_type, (short) 83);
                rtn += play_info.ToString();
                KeyActionInfo pause_info = new KeyActionInfo(key_type, (short) 85);
                rtn += pause_info.ToString();
            }
            break;
            case 10:
            {
                KeyActionInfo info = new KeyActionInfo(key_type, (short) 146);
                rtn += info.ToString();
            }
            break;
            // The info variable declared in this case stays in scope for the later cases of the
            // same switch block, which is why 0xa2, 0xa3, 0xd0, 0xd2 and 0xd3 assign it without
            // declaring it.
            case 0xa0:
                //VA wake up
                KeyActionInfo info = new KeyActionInfo(key_type, (short) 32);
                rtn += info.ToString();
                break;
            // Only LONG_PRESS_2 and DLONG gestures produce entries here; any other key type leaves
            // rtn unchanged. The LONG_PRESS_2 variant adds a third LONG_PRESS_3 entry with code 24
            // that the DLONG variant lacks.
            case 0xa1:
                if (key_type == KeyActionInfo.LONG_PRESS_2) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 33);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_2, (short) 34);
                    rtn += info2.ToString();
                    info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 24);
                    rtn += info2.ToString();
                } else if (key_type == KeyActionInfo.DLONG) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 33);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 34);
                    rtn += info2.ToString();
                }
                break;
            case 0xa2:
                //VA GSound
                info = new KeyActionInfo(key_type, (short) 260);
                rtn += info.ToString();
                // Setting this flag makes genKeyStruct append the shared PRESS/RELEASE pair once,
                // after all gestures have been processed.
                is_contain_gsound = true;
                break;
            case 0xa3:
                //VA Amazon
                info = new KeyActionInfo(key_type, (short) 258);
                rtn += info.ToString();
                is_contain_gsound = true;
                break;
            // Unlike 0xa1, a gesture of any other key type still gets one entry with code 259, and
            // the flag is set whatever the key type.
            case 0xa4:
                if (key_type == KeyActionInfo.LONG_PRESS_2) {
                    //VA User-triggered
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_1, (short) 259);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 0);
                    rtn += info2.ToString();
                } else {
                    KeyActionInfo info1 = new KeyActionInfo(key_type, (short) 259);
                    rtn += info1.ToString();
                }
                is_contain_gsound = true;
                break;
            // Same shape as 0xa1 with codes 261 and 262; 0xa7 and 0xa9 repeat this shape with
            // their own code pairs.
            case 0xa5:
                if (key_type == KeyActionInfo.LONG_PRESS_2) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 261);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_2, (short) 262);
                    rtn += info2.ToString();
                    info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 24);
                    rtn += info2.ToString();
                } else if (key_type == KeyActionInfo.DLONG) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 261);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 262);
                    rtn += info2.ToString();
                }
                break;
            // Here the LONG_PRESS_2 variant pairs LONG_PRESS_1 with RELEASE and adds a
            // LONG_PRESS_3 entry with code 0, and the DLONG variant lists the press before its
            // release, the reverse of 0xa1. 0xa8 follows this pattern, and 0xaa drops the
            // LONG_PRESS_3 entry.
            case 0xa6:
                if (key_type == KeyActionInfo.LONG_PRESS_2) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_1, (short) 282);
                    rtn += info1.ToString();
                    info1 = new KeyActionInfo(KeyActionInfo.RELEASE, (short) 283);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 0);
                    rtn += info2.ToString();
                } else if (key_type == KeyActionInfo.DLONG) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 282);
                    rtn += info1.ToString();
                    info1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 283);
                    rtn += info1.ToString();
                }
                break;
            case 0xa7:
                if (key_type == KeyActionInfo.LONG_PRESS_2) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 288);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_2, (short) 289);
                    rtn += info2.ToString();
                    info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 24);
                    rtn += info2.ToString();
                } else if (key_type == KeyActionInfo.DLONG) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 288);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 289);
                    rtn += info2.ToString();
                }
                break;
            case 0xa8:
                if (key_type == KeyActionInfo.LONG_PRESS_2) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_1, (short) 291);
                    rtn += info1.ToString();
                    info1 = new KeyActionInfo(KeyActionInfo.RELEASE, (short) 292);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 0);
                    rtn += info2.ToString();
                } else if (key_type == KeyActionInfo.DLONG) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 291);
                    rtn += info1.ToString();
                    info1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 292);
                    rtn += info1.ToString();
                }
                break;
            case 0xa9:
                if (key_type == KeyActionInfo.LONG_PRESS_2) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 271);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_2, (short) 272);
                    rtn += info2.ToString();
                    info2 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_3, (short) 24);
                    rtn += info2.ToString();
                } else if (key_type == KeyActionInfo.DLONG) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 271);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 272);
                    rtn += info2.ToString();
                }
                break;
            case 0xaa:
                if (key_type == KeyActionInfo.LONG_PRESS_2) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.LONG_PRESS_1, (short) 277);
                    rtn += info1.ToString();
                    KeyActionInfo info2 = new KeyActionInfo(KeyActionInfo.RELEASE, (short) 278);
                    rtn += info2.ToString();
                } else if (key_type == KeyActionInfo.DLONG) {
                    KeyActionInfo info1 = new KeyActionInfo(KeyActionInfo.DLONG, (short) 277);
                    rtn += info1.ToString();
                    info1 = new KeyActionInfo(KeyActionInfo.DLONG_RELEASE, (short) 278);
                    rtn += info1.ToString();
                }
                break;
            case 0xd0:
                //Google Assistant
                info = new KeyActionInfo(key_type, (short) 275);
                rtn += info.ToString();
                break;
            case 0xd2:
                //Oppo ColorOS
                info = new KeyActionInfo(key_type , (short) 304);
                rtn += info.ToString();
                break;
            case 0xd3:
                //Xiaomi VA
                info = new KeyActionInfo(key_type , (short) 305);
                rtn += info.ToString();
                break;
            default:
                break;
        }

        return rtn;
    }


    /**
     * Joins the entries for the gestures that belong to this side, adds the PRESS/RELEASE pair
     * when any chosen action set is_contain_gsound, and substitutes a single NONE entry instead of
     * returning an empty string. Example with gIsAgentRight true and not relay: even ids 2, 4, 6,
     * 8 and 10 are kept and odd ids are skipped; relay reverses this.
     */
    protected byte[] genKeyStruct(List<LorvevelGestureInfo> gesture_setting) {

        String rtn = "";
        // Reset first because the flag is a field that getGeneralKeyStruct only ever sets to true;
        // without this reset, a value from an earlier call would carry over.
        is_contain_gsound = false;

        for(int i = 0; i < gesture_setting.size(); i++) {
            LorvevelGestureInfo info = gesture_setting.get(i);
            if(!mIsRelay) {
                // Local
                if((gIsAgentRight && info.getGestureId() % 2 == 0)
                        || (!gIsAgentRight && info.getGestureId() % 2 == 1)) {
                    rtn += getGeneralKeyStruct(info.getGestureId() , info.getActionId());
                }
            } else {
                // Relay
                if((!gIsAgentRight && info.getGestureId() % 2 == 0)
                        || (gIsAgentRight && info.getGestureId() % 2 == 1)) {
                    rtn += getGeneralKeyStruct(info.getGestureId() , info.getActionId());
                }
            }
        }

        // Appended once, after every gesture, however many actions set the flag.
        if (is_contain_gsound == true) {
            KeyActionInfo info = new KeyActionInfo(KeyActionInfo.PRESS , (short) 256);
            rtn += info.ToString();
            info = new KeyActionInfo(KeyActionInfo.RELEASE , (short) 257);
            rtn += info.ToString();
        }

        // The result is empty when no gesture matches this side or every matched action is
        // unlisted.
        if (rtn.isEmpty()) {
            KeyActionInfo info = new KeyActionInfo(KeyActionInfo.NONE , (short) 0 , 0);
            rtn += info.ToString();
        }

        return Converter.hexStrToBytes(rtn);

    }

    /**
     * Written by getGeneralKeyStruct for actions 0xa2, 0xa3 and 0xa4 and read by genKeyStruct; its
     * value only has meaning within one genKeyStruct call.
     */
    private boolean is_contain_gsound = false;



    /**
     * genRacePackets must have run first, because the packet is looked up under TAG. The id check
     * uses the literal 0x0A01 rather than mRaceId, so subclasses that inherit this method also
     * accept only that id.
     */
    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {

        gLogger.d(TAG, "MmiStageSetKeyMap " + (mIsRelay?"Relay":"") +  " resp packet: " + Converter.byte2HexStr(packet));

        if (raceId != 0x0A01) {
            return;
        }

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Listeners hear about every response with id 0x0A01, success or not, tagged PARTNER for
        // relay stages and AGENT otherwise.
        gLorvevelMmiListenerMgr.notifySetKeyMap((mIsRelay?AgentPartnerEnum.PARTNER:AgentPartnerEnum.AGENT).getId(), status);

        // Only status 0 counts as success and sets the response flags; any other status marks the
        // packet NotSend and leaves mIsRespSuccess and mStatusCode as they were.
        if (status == (byte) 0x0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
