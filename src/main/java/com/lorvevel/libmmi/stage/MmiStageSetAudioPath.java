/*
 * Selects an audio path. genRacePackets queues a three-byte payload made of a module id (10,
 * written by shortToBytes) followed by the path byte. The response handler accepts a reply only
 * when its bytes 6 and 7 match that module id. mModuleId is assigned in genRacePackets, so replies
 * can only be checked after it has run.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageSetAudioPath extends MmiStage{
    byte mAudioPath;

    public MmiStageSetAudioPath(LorvevelMmiMgr _aMgr, byte _audioPath) {
        super(_aMgr);
        mAudioPath = _audioPath;
        mRaceId = 2304;
        mRaceRespType = 91;
    }

    byte[] mModuleId;
    @Override
    public void genRacePackets() {
        mModuleId = Converter.shortToBytes((short)10);
        byte[] payload = new byte[3];
        System.arraycopy(mModuleId, 0, payload, 0, 2);
        payload[2] = mAudioPath;
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageSetAudioPath resp packet: "+ Converter.byte2HexStr(packet));

        // Replies with other race ids, or with a different module id, leave the stored command's
        // status untouched.
        if(raceId != mRaceId) return;
        //check module id
        byte[] moduleID = Arrays.copyOfRange(packet, 6, 8);
        if(moduleID[0]==mModuleId[0] && moduleID[1]==mModuleId[1]){
            // The result byte is passed to listeners, and the command is marked Success whatever
            // its value.
            byte ret = packet[8];
            gLorvevelMmiListenerMgr.notifySetAudioPath(ret);
            RacePacket cmd = mCmdPacketMap.get(TAG);
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        }
    }
}
