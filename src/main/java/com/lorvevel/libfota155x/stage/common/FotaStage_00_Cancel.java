/*
 * Sends one cancel command for an over-the-air update and handles its reply. The constructor fixes
 * the command id, the expected reply type, a 3000 ms reply timeout and the cancel reason.
 * genRacePackets queues a single packet and also stores it under TAG, so
 * parsePayloadAndCheckCompeted can look it up again to set its status. A zero status clears the
 * global started flag and reports a user cancellation to the app listener.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_00_Cancel extends FotaStage {
    private boolean mIsTws = false;
    private byte mReason;

    public FotaStage_00_Cancel(LorvevelRaceOtaMgr otaMgr, boolean isTws, byte reason) {
        super(otaMgr);

        TAG = "00_Cancel";
        mRaceId = 7171;
        mRaceRespType = 91;
        mIsTws = isTws;
        mReason = reason;
        mFotaStageIndex = FotaStageEnum.Cancel;
        mRspTimeoutMs = 3000;
    }

    @Override
    public void genRacePackets() {
        // cancel command
        byte recipient;
        // The recipient byte is 3 when both earbuds of a TWS pair are targeted and 1 otherwise; it
        // becomes byte 1 of the payload.
        if(mIsTws == true)
            recipient = 3;
        else
            recipient = 1;

        // The payload layout is [7, recipient, reason], so a TWS cancel with reason 2 gives {7, 3,
        // 2}.
        byte[] cancelPayload = new byte[3];
        cancelPayload[0] = 7;
        cancelPayload[1] = recipient;
        cancelPayload[2] = mReason;

        RacePacket cancelCommand = new RacePacket((byte) 90, mRaceId, cancelPayload);
        mCmdPacketQueue.offer(cancelCommand);
        mCmdPacketMap.put(TAG, cancelCommand);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int race_id, byte[] response_packet, byte status_code, int race_type) {
        gLogger.d(TAG, "resp status: " + status_code);
        RacePacket cmdPkt = mCmdPacketMap.get(TAG);

        // Only status 0 clears the started flag and raises the error callback, with stage None;
        // any other status just requeues the command.
        if(status_code == 0) {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.Success);
            RacePacket.setIsFotaStarted(false);
            gLorvevelFotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.USER_CANCELLED);
        }
        else {
            cmdPkt.setPacketStatusEnum(PacketStatusEnum.NotSend); // error response, resend
        }
    }
}
