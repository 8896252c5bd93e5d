/*
 * Sends a raw command supplied by the caller and forwards the matching reply to notifyCustomResp.
 * The constructor splits rawData into type, id and payload. genRacePackets rebuilds a packet from
 * those parts and stores it under TAG for the response handler.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageCommon extends MmiStage {

    private byte mCmdType;
    private byte[] mPayload;

    public MmiStageCommon(LorvevelMmiMgr mgr, byte[] rawData, byte respType) {
        super(mgr);

        // rawData[1]: type, rawData[4..5]: Race ID, rawData[6..]: payload
        mRaceId = Converter.bytesToShort(rawData[5], rawData[4]);
        mCmdType = rawData[1];
        mRaceRespType = respType;

        // rawData shorter than 6 bytes makes this size negative and throws, and exactly 6 bytes
        // gives an empty payload; for example, 8 bytes give a 2-byte payload copied from indices 6
        // and 7.
        mPayload = new byte[rawData.length-6];
        System.arraycopy(rawData, 6, mPayload, 0, mPayload.length);
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket(mCmdType, mRaceId, mPayload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageCommon resp: " + Converter.byte2HexStr(packet));
        // The packet is logged before this check, so replies for other ids still appear in the
        // log; only a matching id marks Success, sets status 0 and forwards the whole packet.
        if (mRaceId != raceId) {
            return;
        }

        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        this.mStatusCode = 0;
        gLorvevelMmiListenerMgr.notifyCustomResp(packet);
    }
}
