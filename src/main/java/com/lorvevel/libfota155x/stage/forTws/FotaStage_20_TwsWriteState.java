/*
 * Writes a FOTA state to the agent and partner devices in one four-byte command. The one-argument
 * constructor gives both devices the same state, and the two-argument constructor sets each one
 * separately.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_20_TwsWriteState extends FotaStage {
    /**
     * Only the low 16 bits of either state field are sent, so higher bits are dropped.
     */
    private int mAgentStateEnum;
    private int mPartnerStateEnum;

    public FotaStage_20_TwsWriteState(LorvevelRaceOtaMgr otaMgr, int stateEnum) {
        super(otaMgr);
        TAG = "20_TwsWriteState";
        mRaceId = 7187;
        mAgentStateEnum = stateEnum;
        // The same value goes to both fields, so this constructor writes an identical state to
        // both devices.
        mPartnerStateEnum = stateEnum;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.TwsWriteState;
    }

    public FotaStage_20_TwsWriteState(LorvevelRaceOtaMgr otaMgr, int agentStateEnum, int partnerStateEnum) {
        super(otaMgr);
        TAG = "20_TwsWriteState";
        mRaceId = 7187;
        mAgentStateEnum = agentStateEnum;
        mPartnerStateEnum = partnerStateEnum;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.TwsWriteState;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmdPacket;

        // Agent and partner states, each as 2 bytes little-endian
        byte[] payload = {(byte) (0xFF & mAgentStateEnum),(byte) (0xFF & (mAgentStateEnum >> 8)),
                (byte) (0xFF & mPartnerStateEnum),(byte) (0xFF & (mPartnerStateEnum >> 8))};

        cmdPacket = new RacePacket((byte) 90, mRaceId, payload);
        mCmdPacketQueue.offer(cmdPacket);
        mCmdPacketMap.put(TAG, cmdPacket);
    }
}
