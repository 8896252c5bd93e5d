package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Reads the UI data of one custom EQ (NV 0xEF00 + slot) and hands it to OnLoadPeqUiData.
 */
public class PeqStageLoadUiData extends PeqStage {
    private byte[] mQueryId;

    public PeqStageLoadUiData(LorvevelPeqMgr mgr, byte[] queryId) {
        super(mgr);
        mQueryId = queryId;
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
    }

    @Override
    protected RacePacket genCmd() {
        return genReadNvKeyPacket(mQueryId);
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "rx packet: " + Converter.byte2HexStr(packet));
        if (packet.length < 8) {
            return;
        }
        int len = Converter.bytesToU16(packet[7], packet[6]);
        PeqUiDataStru stru = PeqUiDataStru.fromRaw(Arrays.copyOfRange(packet, 8, Math.min(packet.length, 8 + len)));
        if (stru == null) {
            gLogger.d(TAG, "no ui data");
            return;
        }
        mIsCompleted = true;
        gLorvevelPeqListenerMgr.OnLoadPeqUiData(stru);
    }
}
