/*
 * Reads a stored value by key and reports an index to listeners, tagged as agent or partner by
 * mIsRelay. genRacePackets sends a four-byte payload of the key id followed by a requested length
 * of 100. The response handler uses the returned length to choose between the stored byte and the
 * 0xff placeholder. The relay subclass reuses this handler and changes only how the request is
 * sent.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetVaIndex extends MmiStage {

    private final short NVKEY_ID = (short) 0xf2ea;

    public MmiStageGetVaIndex(LorvevelMmiMgr p_mgr) {
        super(p_mgr);

        mRaceId = 2560;
        mRaceRespType = 91;
    }

    @Override
    public void genRacePackets() {
        // Payload layout: bytes 0-1 hold the key id and bytes 2-3 the requested length, each in
        // the order shortToBytes returns.
        byte[] nvkeyIdBytes = Converter.shortToBytes(NVKEY_ID);
        byte[] nvkeyLenBytes = Converter.shortToBytes((short)100);

        byte[] mPayload = new byte[4];
        mPayload[0] = nvkeyIdBytes[0];
        mPayload[1] = nvkeyIdBytes[1];
        mPayload[2] = nvkeyLenBytes[0];
        mPayload[3] = nvkeyLenBytes[1];

        RacePacket racePacket = new RacePacket(
                (byte) 90,
                2560,
                mPayload);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        gLogger.d(TAG, "MmiStageGetVaIndex " + (mIsRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));

        if (raceId != 2560)
            return;

        // check nv key length
        int nvkeyLength = Converter.bytesToShort(payload[7], payload[6]);
        // A zero length passes whatever the payload size; any other length needs a payload of
        // exactly 9 bytes. A length of 1 with 9 bytes reads byte 8, while a length of 2 with 9
        // bytes falls through to the 0xff report.
        if (nvkeyLength != 0 && payload.length != 9) {
            return;
        }
        gLogger.d(TAG, "MmiStageGetVaIndex " + (mIsRelay ? "Relay" : "") + " nvkeyLength: " + nvkeyLength);
        // Only a one-byte value is passed on; every other accepted length reports 0xff.
        if (nvkeyLength == 1){
            byte caseType = payload[8];
            gLorvevelMmiListenerMgr.notifyGetVaIndex(mIsRelay ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), true, caseType);
        } else {
            gLorvevelMmiListenerMgr.notifyGetVaIndex(mIsRelay ? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), true, (byte)0xff);
        }

        // Success is recorded for every response that passes the checks above, the 0xff case
        // included.
        RacePacket racePacket = mCmdPacketMap.get(TAG);
        racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mStatusCode = 0;
    }
}
