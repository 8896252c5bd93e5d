package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota1568.RaceCommand.packet.RaceCmdRelayPass;
import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdFotaIntegrityCheck;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

/**
 * Integrity check (0x1C01) of the partner chip, relayed through the agent (RACE 0x0D01).
 */
public class FotaStage_04_CheckIntegrityRelay extends FotaStage {
    public FotaStage_04_CheckIntegrityRelay(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceId = 0x0D01;
        mRaceRespType = 0x5D;
        mRelayRaceId = 0x1C01;
        mRelayRaceRespType = 0x5B;
        mIsRelay = true;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RaceCmdFotaIntegrityCheck(new byte[]{mOtaMgr.getFotaStorageType()});
        mCmdPacketQueue.offer(createWrappedRelayPacket(cmd));
        // the map keeps the inner command, whose reply comes back inside the relay reply
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    protected RacePacket createWrappedRelayPacket(RacePacket cmd) {
        Dst dst = new Dst();
        dst.Type = 0;
        dst.Id = 0x02;
        return new RaceCmdRelayPass(dst, cmd);
    }
}
