/*
 * Writes the key map for the other side to NV key 0xF2EF, using the opposite odd/even gesture
 * filter from MmiStageSetKeyMap while reusing its getGeneralKeyStruct. Unlike the parent, the
 * struct never gets the PRESS/RELEASE pair. The response handler only sets the stored packet's
 * status, without notifying listeners or setting mIsRespSuccess.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.KeyActionInfo;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.List;

public class MmiStageSetPeerKeyMap extends MmiStageSetKeyMap {


    /**
     * Hides the parent's field of the same name; methods of this class and its subclass write and
     * read this copy.
     */
    protected byte[] mNvkeyValue;


    public MmiStageSetPeerKeyMap(LorvevelMmiMgr lorvevelMmiMgr) {
        super(lorvevelMmiMgr);
        TAG = "MmiStageSetPeerKeyMap";
        mRaceId = 0x0A01;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {

        mNvkeyValue = genKeyStruct(KeyActionInfo.gToSetGestureSetting);

        short mNvkeyId = (short) 0xF2EF;

        byte[] payload = new byte[2 + mNvkeyValue.length];
        payload[0] = (byte) (mNvkeyId & 0xFF);
        payload[1] = (byte) ((mNvkeyId >> 8) & 0xFF);
        System.arraycopy(mNvkeyValue, 0, payload, 2, mNvkeyValue.length);
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);

    }


    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {

        gLogger.d(TAG, "MmiStageSetPeerKeyMap " + (mIsRelay?"Relay":"") +  " resp packet: " + Converter.byte2HexStr(packet));

        // Compares against mRaceId, so the relay subclass accepts 0x0D01 here instead.
        if (raceId != mRaceId) {
            return;
        }

        RacePacket cmd = mCmdPacketMap.get(TAG);

        if (status == (byte) 0x0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }

    /**
     * Example with gIsAgentRight true and not relay: odd ids 1, 3, 5, 7 and 9 are kept, the mirror
     * of the parent's filter. The NONE fallback uses the two-argument constructor.
     */
    @Override
    protected byte[] genKeyStruct(List<LorvevelGestureInfo> gesture_setting) {

        String rtn = "";

        for(int i = 0; i < gesture_setting.size(); i++) {
            LorvevelGestureInfo info = gesture_setting.get(i);

            if(!mIsRelay) {
                // Local
                if((!gIsAgentRight && info.getGestureId() % 2 == 0)
                        || (gIsAgentRight && info.getGestureId() % 2 == 1)) {
                    rtn += getGeneralKeyStruct(info.getGestureId() , info.getActionId());
                }
            } else {
                // Relay
                if((gIsAgentRight && info.getGestureId() % 2 == 0)
                        || (!gIsAgentRight && info.getGestureId() % 2 == 1)) {
                    rtn += getGeneralKeyStruct(info.getGestureId() , info.getActionId());
                }
            }

        }

        if (rtn.isEmpty()) {
            KeyActionInfo info = new KeyActionInfo(KeyActionInfo.NONE , (short) 0);
            rtn += info.ToString();
        }

        return Converter.hexStrToBytes(rtn);

    }


}
