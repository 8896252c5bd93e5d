/*
 * Stage that requests an adaptive ANC log with a 0x0E13 command whose payload is {mode, enable},
 * by default {0x09, 0x01}. A reply is accepted only if its status is 0, its byte 7 equals the mode
 * and it is exactly 29 bytes long. An accepted reply is decoded into an AdaptiveAncLogInfo for
 * mRole, the packet is marked Success, and the info is sent to the listeners.
 */
package com.lorvevel.libanc.stage;

import com.lorvevel.libanc.LorvevelAncMgr;
import com.lorvevel.libanc.model.AdaptiveAncLogInfo;
import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libutils.Converter;

public class AncStageGetAdaptiveAncLogInfo extends AncStage {
    /**
     * The same two-byte array is rewritten on each genRacePackets call.
     */
    protected byte[] payload = new byte[2];
    /**
     * Every decoded record is tagged AGENT unless a subclass changes mRole.
     */
    protected AgentPartnerEnum mRole = AgentPartnerEnum.AGENT;

    protected byte mMode;
    protected byte mEnable;

    public AncStageGetAdaptiveAncLogInfo(LorvevelAncMgr mgr) {
        super(mgr);

        mRaceId = 0x0E13;
        mRaceRespType = 0x5B;

        // The reply must echo this mode in byte 7 to be accepted.
        mMode = 0x09;
        mEnable = 0x01;
    }

    @Override
    public void genRacePackets(){
        payload[0] = mMode;
        payload[1] = mEnable;
        RacePacket cmd = new RacePacket((byte)0x5A, mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(super.TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(super.TAG, "packet: " + Converter.byte2HexStr(packet));
        gLogger.d(super.TAG, "resp status: " + status);

        // The checks run in order: status, then mode, then length. A failure at any step leaves
        // the packet's state unchanged, so isCompleted stays false.
        if (status != 0x00){
            return;
        }

        if (packet[7] != mMode){
            gLogger.d(super.TAG, "mode != " + mMode);
            return;
        }

        // 29 is the only length AdaptiveAncLogInfo decodes; any other length would leave its
        // values at 0.
        if (packet.length != 29){
            gLogger.d(super.TAG, "length != 29");
            return;
        }

        // Any exception is only logged, and the packet stays unmarked.
        try {
            AdaptiveAncLogInfo info = new AdaptiveAncLogInfo(mRole, packet);
            gLogger.d(TAG, "info role: " + info.getRole().toString());

            RacePacket cmd = mCmdPacketMap.get(super.TAG);
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;

            gLorvevelAncListenerMgr.notifyAdaptiveAncLogInfo(info);
        } catch (Exception ex) {
            gLogger.e(ex);
        }
    }
}
