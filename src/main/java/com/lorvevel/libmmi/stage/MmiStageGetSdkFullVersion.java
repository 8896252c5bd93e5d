/*
 * Requests the full SDK version string and hands it to listeners without splitting it.
 * genRacePackets queues a payload-less request and keeps it under TAG so the response handler can
 * mark it, and the constructor sets mFlagStopWhenFail.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetSdkFullVersion extends MmiStage {

    public MmiStageGetSdkFullVersion(LorvevelMmiMgr p_mgr) {
        super(p_mgr);
        TAG = "MmiStageGetSdkFullVersion";
        mRaceId = 769;
        mRaceRespType = 91;
        mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        RacePacket racePacket = new RacePacket(
                (byte) 90,
                mRaceId);

        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageGetSdkFullVersion resp status: " + status);
        String sdkVersionStr;
        RacePacket racePacket = mCmdPacketMap.get(TAG);

        // Status doubles as the string length: a status of 5 copies payload bytes 7 to 11
        // inclusive. A zero status, or a byte that reads as negative, takes the NotSend branch and
        // nothing is reported.
        if (status > 0x00) {
            byte[] raw = Arrays.copyOfRange(payload, 7, 7 + status);
            sdkVersionStr = Converter.hexToAsciiString(raw);
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
            gLorvevelMmiListenerMgr.notifySdkVersion(sdkVersionStr);
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
