/*
 * Requests the SDK version like the full-version stage but reports only the part after the last
 * underscore. Both constructors call init to set the request id, response type and stop-on-fail
 * flag, and the int overload also sets the retry limit. genRacePackets builds the request and
 * routes it through placeCmd.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetSdkVersion extends MmiStage {

    public MmiStageGetSdkVersion(LorvevelMmiMgr p_mgr, int maxRetry) {
        super(p_mgr);
        init();
        mMaxRetry = maxRetry;
    }

    public MmiStageGetSdkVersion(LorvevelMmiMgr p_mgr, short reclaimSize) {
        super(p_mgr);
        init();
    }

    void init() {
        mRaceId = 769;
        mRaceRespType = 91;
        mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        RacePacket racePacket = new RacePacket(
                (byte) 90,
                mRaceId);

        placeCmd(racePacket);
    }

    @Override
    protected void placeCmd(RacePacket racePacket) {
        // The same packet goes into the queue and the map; the response handler reads it back from
        // the map by TAG to set its state.
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageGetSdkVersion resp status: " + status);
        String sdkVersionStr;
        String[] tmp;
        RacePacket racePacket = mCmdPacketMap.get(TAG);

        if (status > 0x00) {
            byte[] raw = Arrays.copyOfRange(payload, 7, 7 + status);
            sdkVersionStr = Converter.hexToAsciiString(raw);
            // Only the last underscore segment is reported: "abc_1.2.3" yields "1.2.3", and a
            // string with no underscore is reported whole.
            tmp = sdkVersionStr.split("_");
            gLorvevelMmiListenerMgr.notifySdkVersion(tmp[tmp.length - 1]);
            mIsRespSuccess = true;
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
