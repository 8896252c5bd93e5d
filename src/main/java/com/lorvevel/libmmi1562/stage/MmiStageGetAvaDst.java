package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;

/**
 * Asks for the available destinations (0x0D00). The reply lists (type, id) pairs from byte 6 with
 * no status byte. This manager reads link status reports only while no stage runs, so the stage
 * sets the AWS peer (type 0x05) itself, or null when the list has none.
 */
public class MmiStageGetAvaDst extends MmiStage {

    public MmiStageGetAvaDst(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0D00;
        mRaceRespType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, null);
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void handleResp(int raceId, byte[] packet, int raceType) {
        if (raceId != mRaceId || raceType != mRaceRespType) {
            return;
        }
        Dst peer = null;
        for (int i = 6; i < packet.length - 1 && peer == null; i += 2) {
            if (packet[i] == 0x05) {
                peer = new Dst();
                peer.Type = packet[i];
                peer.Id = packet[i + 1];
            }
        }
        gLogger.d(TAG, peer == null ? "partner not existing" : "partner found");
        mStatusCode = 0;
        mCmdPacketMap.get(TAG).setPacketStatusEnum(PacketStatusEnum.Success);
        mIsRespSuccess = true;
        mMmiMgr.setAwsPeerDst(peer);
    }
}
