/*
 * Sends a caller-supplied raw command frame. The constructor takes the type from byte 1 and the id
 * from bytes 4 and 5, and copies everything from offset 6 onward as the payload. Any response
 * whose id matches is marked Success and passed raw to notifyCustomResp.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageCommon extends MmiStage {
    private byte[] mPayload;
    private byte mCmdType;
    public MmiStageCommon(LorvevelMmiMgr mgr, byte[] rawData, byte respType){
        super(mgr);
        try{
            mIsCustomizedStage = true;
            // Bytes 5 and 4 are passed to Converter.bytesToShort in that order to form the command
            // id.
            mRaceId = Converter.bytesToShort(rawData[5], rawData[4]);
            mCmdType = rawData[1];
            mRaceRespType = respType;
            mPayload = new byte[rawData.length-6];
            System.arraycopy(rawData, 6, mPayload, 0, mPayload.length);
        }catch(Exception e){
            gLogger.e(e);
        }

    }
    @Override
    public void genRacePackets() {

        RacePacket cmd = new RacePacket(mCmdType,
                                        mRaceId, mPayload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG,"MmiStageCommon resp: " + Converter.byte2HexStr(packet));
        // Responses for other ids are ignored; the status byte is not checked, so any matching
        // reply counts as success.
        if(mRaceId != raceId){
            return;
        }
        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
        gLorvevelMmiListenerMgr.notifyCustomResp(packet);
    }

}
