/*
 * Builds one key-map read request and turns the device's reply into per-gesture action codes.
 * genRacePackets queues the request and stores it under TAG. parsePayloadAndCheckCompeted either
 * emits defaults for an empty reply or hands the payload to parseKeyMap. parseKeyMap decodes the
 * payload into mResultList, then calls parseKeyStruct, which queries that list through
 * containKeySetting to fill mParseResultMap. Each map entry becomes a LorvevelGestureInfo whose ID
 * comes from getGestureId. mResultList must be filled before parseKeyStruct runs, because with no
 * entries every gesture falls back to 209.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the key map with race ID 2560, turns it into one LorvevelGestureInfo per gesture and reports
 * it to listeners as AGENT, or as PARTNER when mIsRelay is set.
 */
public class MmiStageGetKeyMap extends MmiStage {
    /**
     * Decoded (keyType, keyEvent) entries from the latest non-empty reply; containKeySetting scans
     * it, and null or empty makes every lookup false.
     */
    private List<KeyActionInfo> mResultList = new ArrayList<>();
    /**
     * Gesture key type to action code, rebuilt on every parse; as a HashMap its iteration order,
     * and so the reported list order, need not follow gestureIdList.
     */
    private HashMap<Byte, Integer> mParseResultMap = new HashMap<>();

    public MmiStageGetKeyMap(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);
        TAG = "MmiStageGetKeyMap";
        // The relay subclass overwrites both values after this constructor runs, so they hold only
        // for the direct request.
        mRaceId = 2560;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        // query ID = 0xF2E7
        byte[] tmp = Converter.shortToBytes((short) 0xF2E7);
        // length = 100
        byte[] length = Converter.shortToBytes((short) 100);
        // Four-byte payload: query ID 0xF2E7 then length 100, each in the byte order
        // Converter.shortToBytes produces.
        byte[] payload = new byte[]{tmp[0], tmp[1],
                length[0], length[1]};
        RacePacket cmd = new RacePacket((byte) 90, 2560,
                payload);
        mCmdPacketQueue.offer(cmd);
        // Kept under TAG so the response handler can fetch this same packet and mark it Success.
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte statusCode, int raceType) {
        gLogger.d(TAG, "MmiStageGetKeyMap " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(packet));
        // Replies for any other race ID are dropped before any state or packet status is touched.
        if (raceId != 2560) return;
        final int LENGTH_OF_BYTES_OFFSET = 6;
        final int PAYLOAD_OFFSET = 8;
        // Fewer than 8 bytes means no length field at offsets 6–7 and no payload, so nothing is
        // parsed.
        if (packet.length < PAYLOAD_OFFSET) return;
        int length = Converter.bytesToShort(packet[LENGTH_OF_BYTES_OFFSET + 1], packet[LENGTH_OF_BYTES_OFFSET]);
        gLogger.d(TAG, "MmiStageGetKeyMap resp length: " + length);
        List<LorvevelGestureInfo> gesture_setting;
        // A zero length means the device holds no key setting, so all five gestures are reported
        // with the default code 209.
        if (length == 0) {
            gLogger.d(TAG, "It doesn't exist key action setting.");
            gesture_setting = genDefaultResult();
            for (LorvevelGestureInfo info : gesture_setting) {
                // This stage only appends to the shared static list, so each completed read adds
                // its entries to those already there.
                KeyActionInfo.gGotGestureSetting.add(info);
            }
            gLorvevelMmiListenerMgr.notifyGetKeyMap((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, gesture_setting);
        } else {
            byte[] pkt = new byte[packet.length - PAYLOAD_OFFSET];
            // Strips the 8-byte header, e.g. a 20-byte packet leaves a 12-byte payload.
            System.arraycopy(packet, PAYLOAD_OFFSET, pkt, 0, packet.length - PAYLOAD_OFFSET);
            // Drops the previous result; parseKeyMap then assigns the freshly decoded list before
            // parseKeyStruct reads it.
            mResultList = null;

            // The payload is hex-encoded without separators, which is the string form
            // KeyActionInfo.ToStruct decodes.
            gesture_setting = parseKeyMap(Converter.bytes2HexStrWithoutSeparator(pkt));
            for (LorvevelGestureInfo info : gesture_setting) {
                KeyActionInfo.gGotGestureSetting.add(info);
            }
            gLorvevelMmiListenerMgr.notifyGetKeyMap((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, gesture_setting);
        }
        // Both branches end the same way: the stored command is marked Success and the stage
        // reports status 0.
        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
    }

    /**
     * Fills mParseResultMap from mResultList. Per-gesture single-event checks run first, and later
     * matches overwrite earlier ones. Multi-event rules then override selected gestures. Any
     * gesture still missing gets 209.
     */
    private void parseKeyStruct() {
        if (mParseResultMap == null) {
            mParseResultMap = new HashMap<>();
        }
        mParseResultMap.clear();

        // Only these five gestures are reported; LONG_PRESS_1, LONG_PRESS_3, RELEASE and the
        // release types appear only as conditions in the rules below.
        byte[] gestureIdList = new byte[]{
                KeyActionInfo.SHORT_CLICK,
                KeyActionInfo.DOUBLE_CLICK,
                KeyActionInfo.LONG_PRESS_2,
                KeyActionInfo.TRIPLE_CLICK,
                KeyActionInfo.DLONG
        };

        // Check order decides ties: a SHORT_CLICK with both event 10 and event 146 ends as 10,
        // because the 146 check puts 10 after the 10 check puts 1.
        for (int i = 0; i < gestureIdList.length; i++) {
            if (containKeySetting(gestureIdList[i], (short) 0)) {
                mParseResultMap.put(gestureIdList[i], 0);
            }
            if (containKeySetting(gestureIdList[i], (short) 10)) {
                mParseResultMap.put(gestureIdList[i], 1);
            }
            if (containKeySetting(gestureIdList[i], (short) 11)) {
                mParseResultMap.put(gestureIdList[i], 2);
            }
            if (containKeySetting(gestureIdList[i], (short) 145)) {
                mParseResultMap.put(gestureIdList[i], 3);
            }
            if (containKeySetting(gestureIdList[i], (short) 144)) {
                mParseResultMap.put(gestureIdList[i], 5);
            }
            if (containKeySetting(gestureIdList[i], (short) 90)) {
                mParseResultMap.put(gestureIdList[i], 6);
            }
            if (containKeySetting(gestureIdList[i], (short) 91)) {
                mParseResultMap.put(gestureIdList[i], 7);
            }
            // Code 8 needs both events 83 and 85 on the same gesture; either one alone sets
            // nothing.
            if (containKeySetting(gestureIdList[i], (short) 83) &&
                    containKeySetting(gestureIdList[i], (short) 85)) {
                mParseResultMap.put(gestureIdList[i], 8);
            }
            if (containKeySetting(gestureIdList[i], (short) 146)) {
                mParseResultMap.put(gestureIdList[i], 10);
            }
            if (containKeySetting(gestureIdList[i], (short) 32)) {
                mParseResultMap.put(gestureIdList[i], 160);
            }
            if (containKeySetting(gestureIdList[i], (short) 275)) {
                mParseResultMap.put(gestureIdList[i], 208);
            }
            if (containKeySetting(gestureIdList[i], (short) 304)) {
                mParseResultMap.put(gestureIdList[i], 210);
            }
            if (containKeySetting(gestureIdList[i], (short) 305)) {
                mParseResultMap.put(gestureIdList[i], 211);
            }
        }

        // These rules run after the loop, so a match here replaces whatever code the single-event
        // checks stored for LONG_PRESS_2 or DLONG.
        if (containKeySetting(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 33) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_2, (short) 34) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 24)) {
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 161);
        }
        if (containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 33) &&
                containKeySetting(KeyActionInfo.DLONG, (short) 34)) {
            mParseResultMap.put(KeyActionInfo.DLONG, 161);
        }
        if (containKeySetting(KeyActionInfo.TRIPLE_CLICK, (short) 260)) {
            mParseResultMap.put(KeyActionInfo.TRIPLE_CLICK, 162);
        }
        if (containKeySetting(KeyActionInfo.DOUBLE_CLICK, (short) 258)) {
            mParseResultMap.put(KeyActionInfo.DOUBLE_CLICK, 163);
        }
        // Entries on LONG_PRESS_1 and LONG_PRESS_3 decide the code stored for LONG_PRESS_2; for
        // DLONG the single event 259 is enough.
        if (containKeySetting(KeyActionInfo.LONG_PRESS_1, (short) 259) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 0)) {
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 164);
        }
        if (containKeySetting(KeyActionInfo.DLONG, (short) 259)) {
            mParseResultMap.put(KeyActionInfo.DLONG, 164);
        }
        if (containKeySetting(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 261) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_2, (short) 262) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 24)) {
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 165);
        }
        if (containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 261) &&
                containKeySetting(KeyActionInfo.DLONG, (short) 262)) {
            mParseResultMap.put(KeyActionInfo.DLONG, 165);
        }
        if (containKeySetting(KeyActionInfo.LONG_PRESS_1, (short) 282) &&
                containKeySetting(KeyActionInfo.RELEASE, (short) 283) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 0)) {
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 166);
        }
        if (containKeySetting(KeyActionInfo.DLONG, (short) 282) &&
                containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 283)) {
            mParseResultMap.put(KeyActionInfo.DLONG, 166);
        }
        if (containKeySetting(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 288) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_2, (short) 289) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 24)) {
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 167);
        }
        if (containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 288) &&
                containKeySetting(KeyActionInfo.DLONG, (short) 289)) {
            mParseResultMap.put(KeyActionInfo.DLONG, 167);
        }
        if (containKeySetting(KeyActionInfo.LONG_PRESS_1, (short) 291) &&
                containKeySetting(KeyActionInfo.RELEASE, (short) 292) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 0)) {
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 168);
        }
        if (containKeySetting(KeyActionInfo.DLONG, (short) 291) &&
                containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 292)) {
            mParseResultMap.put(KeyActionInfo.DLONG, 168);
        }
        if (containKeySetting(KeyActionInfo.LONG_PRESS_RELEASE_2, (short) 271) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_2, (short) 272) &&
                containKeySetting(KeyActionInfo.LONG_PRESS_3, (short) 24)) {
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 169);
        }
        if (containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 271) &&
                containKeySetting(KeyActionInfo.DLONG, (short) 272)) {
            mParseResultMap.put(KeyActionInfo.DLONG, 169);
        }
        // Unlike the 282/283 and 291/292 rules, this one has no LONG_PRESS_3 condition.
        if (containKeySetting(KeyActionInfo.LONG_PRESS_1, (short) 277) &&
                containKeySetting(KeyActionInfo.RELEASE, (short) 278)) {
            mParseResultMap.put(KeyActionInfo.LONG_PRESS_2, 170);
        }
        if (containKeySetting(KeyActionInfo.DLONG, (short) 277) &&
                containKeySetting(KeyActionInfo.DLONG_RELEASE, (short) 278)) {
            mParseResultMap.put(KeyActionInfo.DLONG, 170);
        }

        // Gestures without a recognized setting get 209
        List<Byte> temp = new ArrayList<>();
        boolean is_contained;
        // Collects each listed gesture that no check matched; this is equivalent to a containsKey
        // test, with the Byte key unboxed for the comparison.
        for (int i = 0; i < gestureIdList.length; i++) {
            is_contained = false;
            for (Map.Entry<Byte, Integer> entry : mParseResultMap.entrySet()) {
                if (entry.getKey() == gestureIdList[i]) {
                    is_contained = true;
                    break;
                }
            }
            if (!is_contained) {
                temp.add(gestureIdList[i]);
            }
        }

        // After this step the map holds exactly the five listed gestures, so parseKeyMap always
        // gets five entries.
        for (int i = 0; i < temp.size(); i++) {
            mParseResultMap.put(temp.get(i), 209);
        }
    }

    /**
     * Linear scan that is true only when a single entry matches both key type and event; a null or
     * empty list yields false.
     */
    private boolean containKeySetting(byte key_type, short key_event) {
        if (mResultList == null || mResultList.size() == 0) return false;

        for (int i = 0; i < mResultList.size(); i++) {
            if (mResultList.get(i).keyType == key_type && mResultList.get(i).keyEvent == key_event) {
                return true;
            }
        }

        return false;
    }

    private int getGestureId(byte key_type) {
        // A relay read reports the partner, which is on the opposite side from the agent, so the
        // flag is inverted. For example, relay with gIsAgentRight true gives isRight false and
        // DOUBLE_CLICK maps to 3.
        boolean isRight = mIsRelay ? !gIsAgentRight : gIsAgentRight;
        // Left sides get odd IDs and right sides even: SHORT_CLICK 1/2 up to DLONG 9/10. Both
        // long-press types share 5/6, and any other type returns -1.
        if (key_type == KeyActionInfo.SHORT_CLICK) {
            return isRight ?
                    2 :
                    1;
        } else if (key_type == KeyActionInfo.DOUBLE_CLICK) {
            return isRight ?
                    4 :
                    3;
        } else if (key_type == KeyActionInfo.LONG_PRESS_1 ||
                key_type == KeyActionInfo.LONG_PRESS_2) {
            return isRight ?
                    6 :
                    5;
        } else if (key_type == KeyActionInfo.TRIPLE_CLICK) {
            return isRight ?
                    8 :
                    7;
        } else if (key_type == KeyActionInfo.DLONG) {
            return isRight ?
                    10 :
                    9;
        }
        return -1;
    }

    /**
     * Defaults used when the device reports no settings: code 209 for each of the five gestures,
     * with side-aware gesture IDs.
     */
    private List<LorvevelGestureInfo> genDefaultResult() {
        List<LorvevelGestureInfo> list = new ArrayList<>();

        byte[] gestureIdList = new byte[]{
                KeyActionInfo.SHORT_CLICK,
                KeyActionInfo.DOUBLE_CLICK,
                KeyActionInfo.LONG_PRESS_2,
                KeyActionInfo.TRIPLE_CLICK,
                KeyActionInfo.DLONG
        };
        for (int i = 0; i < gestureIdList.length; i++) {
            LorvevelGestureInfo info = new LorvevelGestureInfo(getGestureId(gestureIdList[i]), 209);
            list.add(info);
        }

        return list;
    }

    private List<LorvevelGestureInfo> parseKeyMap(String pkt) {
        gLogger.d(TAG, "gesture setting string: " + pkt);
        List<LorvevelGestureInfo> list = new ArrayList<>();

        String str = pkt;
        str = str.toUpperCase();
        // This must run before parseKeyStruct, which reads mResultList through containKeySetting.
        mResultList = KeyActionInfo.ToStruct(str);

        gLogger.d(TAG, "parseKeyStruct().");
        parseKeyStruct();

        if (mParseResultMap == null || mParseResultMap.size() == 0) return list;

        // Produces one LorvevelGestureInfo per map entry, in HashMap iteration order.
        for (Map.Entry<Byte, Integer> item : mParseResultMap.entrySet()) {
            LorvevelGestureInfo info = new LorvevelGestureInfo(getGestureId(item.getKey()), item.getValue());
            list.add(info);
        }

        return list;
    }
}
