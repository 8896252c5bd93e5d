/*
 * Reads NV key 62182's sibling key 57348 and lets FieldTrialRelatedNV parse the whole reply into
 * its singleton. On success, listeners receive that singleton tagged with mRole, which is AGENT.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Converter;

public class MmiStageGetNV_A2dpSinkLatency extends MmiStage {
    protected int mNvKeyID = 57348;
    protected AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;

    public MmiStageGetNV_A2dpSinkLatency(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);
        TAG = "MmiStageGetNV_A2dpSinkLatency";
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = genReadNvKeyPacket(Converter.shortToBytes((short) mNvKeyID));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte statusCode, int raceType) {
        final int LENGTH_OF_BYTES_OFFSET = 2;
        int length = Converter.bytesToShort(packet[LENGTH_OF_BYTES_OFFSET + 1], packet[LENGTH_OF_BYTES_OFFSET]);
        gLogger.d(TAG, "resp length: " + length);

        RacePacket cmd = mCmdPacketMap.get(TAG);
        // Replies reporting fewer than 25 bytes are not parsed at all and end as NotSend.
        if (length >= 25) {
            if (FieldTrialRelatedNV.getInst().parseA2dpSinkLatencyPacket(packet)) {
                mIsRespSuccess = true;
                mStatusCode = 0;
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
                // Listeners are notified only after a successful parse, so they never see a partly
                // parsed result from this stage.
                gLorvevelMmiListenerMgr.notifyFieldTrialRelatedNV(mRole.getId(), FieldTrialRelatedNV.getInst());
            } else {
                // A failed parse is marked Error, which separates it from a reply that was too
                // short (NotSend); both set status -1.
                mIsRespSuccess = false;
                mStatusCode = -1;
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
            }
        } else {
            mIsRespSuccess = false;
            mStatusCode = -1;
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
