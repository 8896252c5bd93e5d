/*
 * Requests the key-action table, turns the response into one action code per gesture and reports
 * them. The response bytes after offset 6 are hex-encoded and decoded by KeyActionInfo.ToStruct
 * into mResultList. parseKeyStruct then assigns one code to each of the four gesture types in
 * mParseResultMap, and parseKeyMap turns that map into LorvevelGestureInfo entries with
 * side-specific ids from getGestureId. A response of six bytes or fewer yields code 209 for every
 * gesture instead. Either way the entries are appended to KeyActionInfo.gGotGestureSetting and the
 * listener is notified with the AGENT or PARTNER id, chosen by mIsRelay.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MmiStageGetKeyActionFromRam extends MmiStage {

    /**
     * Gesture type to action code, cleared and refilled on each parse; HashMap iteration order
     * decides the order of the reported list.
     */
    private HashMap<Byte, Integer> mParseResultMap;
    /**
     * Decoded key settings searched by both containKeySetting overloads; set to null before each
     * non-empty parse and then replaced by ToStruct's result.
     */
    private List<KeyActionInfo> mResultList = new ArrayList<KeyActionInfo>();

    public MmiStageGetKeyActionFromRam(LorvevelMmiMgr mgr) {
        super(mgr);
        mParseResultMap = new HashMap<Byte, Integer>();

        TAG = "MmiStageGetKeyActionFromRam";
        mRaceId = 2571;
        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {
        final byte team = 0x5A;
        final int raceId = 2571;

        RacePacket cmd = new RacePacket(team, raceId);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status,
                                             int raceType) {

        gLogger.d(TAG, TAG + " " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(packet));

        // Responses for other race ids are ignored without touching the request's status.
        if (raceId != 2571) {
            return;
        }

        // A response of at most six bytes carries no settings, so defaults are reported instead.
        if (packet.length <= 6) {
            gLogger.d(TAG, "It doesn't exist key action setting.");
            List<LorvevelGestureInfo> gesture_setting = genDefaultResult();

            for (LorvevelGestureInfo info : gesture_setting) {
                // Entries are appended to the shared static list rather than replacing it, so
                // repeated agent or relay reads accumulate there.
                KeyActionInfo.gGotGestureSetting.add(info);
            }
            // notify listener
            gLorvevelMmiListenerMgr.notifyGetKeyMap((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, gesture_setting);
        } else {
            // Drops the first six bytes and keeps only the setting data; a 14-byte response gives
            // an 8-byte pkt, which becomes a 16-character hex string below.
            byte[] pkt = new byte[packet.length - 6];
            System.arraycopy(packet, 6, pkt, 0, pkt.length);

            // initialize first
            mResultList = null;

            List<LorvevelGestureInfo> gesture_setting = parseKeyMap(Converter.bytes2HexStrWithoutSeparator(pkt));

            for (LorvevelGestureInfo info : gesture_setting) {
                KeyActionInfo.gGotGestureSetting.add(info);
            }
            // notify listener
            gLorvevelMmiListenerMgr.notifyGetKeyMap((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, gesture_setting);
        }

        // set stage & packet status
        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Both branches end as success; this method never sets a failure status.
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        mIsRespSuccess = true;
        mStatusCode = 0;
    }

    /**
     * Matches key type and event only, ignoring state; returns false when nothing was decoded.
     */
    private boolean containKeySetting(byte key_type, short key_event) {
        if (mResultList == null || mResultList.size() == 0) {
            return false;
        } else {
            for (int i = 0; i < mResultList.size(); i++) {
                if (mResultList.get(i).keyType == key_type &&
                        mResultList.get(i).keyEvent == key_event) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Stricter overload that also requires the state to match; only the event-0 check uses it.
     */
    private boolean containKeySetting(byte key_type, short key_event, int key_state) {
        if (mResultList == null || mResultList.size() == 0) {
            return false;
        } else {
            for (int i = 0; i < mResultList.size(); i++) {
                if (mResultList.get(i).keyType == key_type &&
                        mResultList.get(i).keyEvent == key_event &&
                        mResultList.get(i).keyState == key_state) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * For each gesture type, the event values are checked in a fixed order and the code of the
     * last match wins, because later puts overwrite earlier ones. Example: a TAP setting with
     * event 10 and another with event 90 leaves TAP mapped to 6.
     */
    private void parseKeyStruct() {
        if (mParseResultMap == null) {
            mParseResultMap = new HashMap<>();
        }

        // 要先清空舊資料再帶值進去
        mParseResultMap.clear();

        byte[] gestureIdList =
                new byte[]{KeyActionInfo.TAP, KeyActionInfo.DOUBLE_CLICK, KeyActionInfo.LONGPRESS, KeyActionInfo.TRIPLE_CLICK};

        // map key events to gesture action ids
        for (int i = 0; i < gestureIdList.length; i++) {
            // Event 0 counts only when its state equals KeyActionInfo.getState(0); the other
            // events match on type and event alone.
            if (containKeySetting(gestureIdList[i], (short) 0, KeyActionInfo.getState((short) 0))) {
                mParseResultMap.put(gestureIdList[i], 0);
            }
            if (containKeySetting(gestureIdList[i], (short) 10)) {
                mParseResultMap.put(gestureIdList[i], 1);
            }
            if (containKeySetting(gestureIdList[i], (short) 11)) {
                mParseResultMap.put(gestureIdList[i], 2);
            }
            if (containKeySetting(gestureIdList[i], (short) 148)) {
                mParseResultMap.put(gestureIdList[i], 3);
            }
            if (containKeySetting(gestureIdList[i], (short) 139)) {
                mParseResultMap.put(gestureIdList[i], 5);
            }
            if (containKeySetting(gestureIdList[i], (short) 90)) {
                mParseResultMap.put(gestureIdList[i], 6);
            }
            if (containKeySetting(gestureIdList[i], (short) 91)) {
                mParseResultMap.put(gestureIdList[i], 7);
            }
            if (containKeySetting(gestureIdList[i], (short) 189)) {
                mParseResultMap.put(gestureIdList[i], 10);
            }
            if (containKeySetting(gestureIdList[i], (short) 83)) {
                mParseResultMap.put(gestureIdList[i], 8);
            }
            if (containKeySetting(gestureIdList[i], (short) 51)) {
                mParseResultMap.put(gestureIdList[i], 160);
            }
            if (containKeySetting(gestureIdList[i], (short) 97)) {
                mParseResultMap.put(gestureIdList[i], 208);
            }
        }

        List<Byte> temp = new ArrayList<>();

        // make sure all keys are found
        for (int i = 0; i < gestureIdList.length; i++) {
            boolean is_contained = false;
            for (Map.Entry<Byte, Integer> entry : mParseResultMap.entrySet()) {
                // The Byte key is unboxed here, so this compares values.
                if (entry.getKey() == gestureIdList[i]) {
                    is_contained = true;
                    break;
                }
            }

            if (!is_contained) {
                temp.add(gestureIdList[i]);
            }
        }

        for (int i = 0; i < temp.size(); i++) {
            mParseResultMap.put(temp.get(i), 209);
        }
    }

    private int getGestureId(byte key_type) {
        // The side flips for relayed reads: with gIsAgentRight true, an agent read reports
        // right-side ids and a relay read reports left-side ids.
        boolean isRight = mIsRelay ? !gIsAgentRight : gIsAgentRight;

        // Each gesture type maps to an odd id for left and the next even id for right, e.g.
        // LONGPRESS gives 5 or 6; any other type gives -1.
        if (key_type == KeyActionInfo.TAP) {
            return isRight ? 2 : 1;
        } else if (key_type == KeyActionInfo.DOUBLE_CLICK) {
            return isRight ? 4 : 3;
        } else if (key_type == KeyActionInfo.LONGPRESS) {
            return isRight ? 6 : 5;
        } else if (key_type == KeyActionInfo.TRIPLE_CLICK) {
            return isRight ? 8 : 7;
        } else {
            return -1;
        }
    }

    private List<LorvevelGestureInfo> genDefaultResult() {
        // gesture info list
        List<LorvevelGestureInfo> list = new ArrayList<>();

        byte[] gestureIdList =
                new byte[]{KeyActionInfo.TAP, KeyActionInfo.DOUBLE_CLICK, KeyActionInfo.LONGPRESS, KeyActionInfo.TRIPLE_CLICK};

        for (int i = 0; i < gestureIdList.length; i++) {
            // Every gesture gets the default code 209, matching the fallback in parseKeyStruct.
            LorvevelGestureInfo info = new LorvevelGestureInfo(getGestureId(gestureIdList[i]), 209);
            list.add(info);
        }

        return list;
    }

    private List<LorvevelGestureInfo> parseKeyMap(String pkt) {
        gLogger.d(TAG, "gesture setting string: " + pkt);

        // gesture info list
        List<LorvevelGestureInfo> list = new ArrayList<>();

        // The hex string is upper-cased before KeyActionInfo.ToStruct decodes it.
        final String MESSAGE = pkt.toUpperCase();
        mResultList = KeyActionInfo.ToStruct(MESSAGE);
        gLogger.d(TAG, "parseKeyStruct().");
        // Must run after mResultList is assigned, since both containKeySetting overloads search
        // it.
        parseKeyStruct();

        if (mParseResultMap == null || mParseResultMap.size() == 0) {
            // gesture info list
            list = new ArrayList<>();
        } else {
            // After parseKeyStruct the map holds all four gesture types, so four entries are
            // produced, in HashMap order.
            Iterator<Map.Entry<Byte, Integer>> iterator = mParseResultMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Byte, Integer> item = iterator.next();
                LorvevelGestureInfo info =
                        new LorvevelGestureInfo(getGestureId(item.getKey()), item.getValue());
                list.add(info);
            }
        }

        return list;
    }
}
