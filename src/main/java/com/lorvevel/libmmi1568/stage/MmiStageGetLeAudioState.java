/*
 * Reads NV key 0x1912 through a read-NV-key packet and reports one state byte from the reply to
 * listeners via notifyLeAudioState.
 */
package com.lorvevel.libmmi1568.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1568.LorvevelMmiMgr1568;
import com.lorvevel.libutils.Converter;

public class MmiStageGetLeAudioState extends MmiStage {

    protected int mNvKeyID = 0x1912;


    public MmiStageGetLeAudioState(LorvevelMmiMgr1568 mgr) {
        super(mgr);
        this.TAG = "MmiStageGetLeAudioState";
        this.mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        byte[] keyId = Converter.shortToBytes((short) mNvKeyID);
        RacePacket cmd = genReadNvKeyPacket(keyId);
        mCmdPacketQueue.offer(cmd);
        // Kept under TAG so the parser can mark this packet's status.
        mCmdPacketMap.put(TAG, cmd);

    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte racePktCnt, int raceOpcode) {

        // The reply length comes from bytes 2 and 3; the race ID and racePktCnt are not checked
        // here.
        int length = Converter.bytesToShort(packet[3], packet[2]);
        gLogger.d(TAG, "resp length: " + length);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Only a length of 5 counts as success, setting status 0 and forwarding byte 8; any other
        // length marks the command NotSend with status -1.
        if (length == 5) {
            mIsRespSuccess = true;
            mStatusCode = 0;
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyLeAudioState(packet[8]);
        } else {
            mIsRespSuccess = false;
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);

        }
    }
}
