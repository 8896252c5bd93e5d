/*
 * One stage of an MMI exchange: it sends the ANC-off command and handles the reply. genRacePackets
 * builds a three-byte payload, queues the packet and stores it under TAG, so it must run before
 * the parse step looks the packet up. The parse step requires the reply to echo mode 11 at index
 * 7. If it does, listeners are told the reply status, and the stored packet is marked Success when
 * that status is 0.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

import java.io.ByteArrayOutputStream;

public class MmiStageAncOff extends MmiStage{

    public MmiStageAncOff(LorvevelMmiMgr listenerMgr) {
        super(listenerMgr);
        mRaceId = 3590;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x00);
        bos.write(11);    //ANC OFF
        bos.write(0x01);
        byte[] payload = bos.toByteArray();
        // mRaceId, set in the constructor, is the command ID placed in the packet.
        RacePacket cmd = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        // The packet is recorded under TAG so parsePayloadAndCheckCompeted can update the status
        // of this same packet.
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        final int INDEX_ANC_MODE = 7;
		byte onOff = packet[INDEX_ANC_MODE];
        RacePacket cmd = mCmdPacketMap.get(TAG);
		// A reply that does not echo mode 11 counts as failure: status code -1, packet NotSend,
		// and listeners are not notified.
		if( onOff != 11 )
		{
            mIsRespSuccess = false;
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
			return;
		}
		
        gLogger.d(TAG, "MmiStageAncOff resp status: " + status);
        // Listeners receive the raw status before the packet's status is set; any nonzero status
        // marks the packet NotSend.
        gLorvevelMmiListenerMgr.notifyAncTurnOff(status);
		if(status == 0)
        {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        }
        else
        {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
