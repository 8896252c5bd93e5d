/*
 * Reads one NV key holding a VA index from the device. genRacePackets queues a single request
 * carrying the key id and a requested length of 100. parsePayloadAndCheckCompeted turns the reply
 * into a listener notification. A reply length of 1 delivers byte 8 as the index, and any other
 * accepted length reports failure with 0xFF. The command is stored under TAG so the parse step can
 * mark that same packet successful, and mIsRelay selects agent or partner for the notification so
 * the relay subclass can reuse this parsing.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetVaIndex extends MmiStage {

    private final short NVKEY_ID = (short) 0xf2ea; // VA Index NV Key ID

    public MmiStageGetVaIndex(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 2560;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        // The payload is four bytes: the key id followed by the requested read length, each in the
        // byte order Converter.shortToBytes produces.
        byte[] query_id = Converter.shortToBytes(NVKEY_ID);
        byte[] query_length = Converter.shortToBytes((short) 100);
        byte[] payload = new byte[query_id.length + query_length.length];
        payload[0] = query_id[0];
        payload[1] = query_id[1];
        payload[2] = query_length[0];
        payload[3] = query_length[1];
        RacePacket cmd = new RacePacket((byte) 90, 2560, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] racePkt, byte status, int type) {
        gLogger.d(TAG, "MmiStageGetVaIndex " + (mIsRelay ? "Relay" : "") + " resp packet: "
                + Converter.byte2HexStr(racePkt));
        // Replies for any other race id are ignored and leave the stage incomplete.
        if (raceId != 2560)
            return;

        int nvkeyLength = Converter.bytesToShort(racePkt[7], racePkt[6]);
        // A nonzero length passes only when the packet is exactly 9 bytes, so racePkt[8] exists. A
        // zero length passes at any size and is reported as failure below.
        if (nvkeyLength != 0 && racePkt.length != 9) {
            // length is illegal, return
            return;
        }

        gLogger.d(TAG, "MmiStageGetVaIndex " + (!mIsRelay ? "" : "Relay") + " nvkeyLength: " + nvkeyLength);
        if (nvkeyLength == 1) {
            byte vaIndex = racePkt[8];
            gLorvevelMmiListenerMgr.notifyGetVaIndex((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, vaIndex);
        } else {
            gLorvevelMmiListenerMgr.notifyGetVaIndex((mIsRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), false, (byte) 0xFF);
        }

        // Reaching this point means a notification was sent, so the stage is marked done even when
        // the index read failed.
        RacePacket cmd = mCmdPacketMap.get(TAG);
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
    }
}
