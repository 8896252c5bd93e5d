package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

/**
 * Asks the agent for the available relay destinations (0x0D00) and keeps the partner's (type 0x05).
 * Without a partner the queued partner stages are dropped by MgrPeqData.setAwsPeerDst(null).
 */
public class PeqStageGetAvaDst extends PeqStage {
    public PeqStageGetAvaDst(LorvevelPeqMgr mgr) {
        super(mgr);
        mRaceId = 0x0D00;
        mRaceRespType = 0x5B;
    }

    @Override
    protected RacePacket genCmd() {
        return new RacePacket((byte) 0x5A, mRaceId, new byte[0]);
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "rx packet: " + Converter.byte2HexStr(packet));
        Dst partner = null;
        for (int i = 6; i < packet.length - 1; i += 2) {
            if (packet[i] == 0x05) {
                partner = new Dst();
                partner.Type = packet[i];
                partner.Id = packet[i + 1];
                break;
            }
        }
        mIsCompleted = true;
        gMgrPeqData.setAwsPeerDst(partner);
    }
}
