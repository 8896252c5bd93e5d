package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.model.AudioPathRecord;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Reads the PEQ subset list of the audio path (NV LorvevelPeqMgr.AUDIO_PATH_NV_KEY): a set count
 * (2 bytes LE), then per set 4 bytes and the coefficient NV key (2 bytes LE). It keeps the content
 * for write-back and turns each set into a record: a custom EQ when its key is a custom
 * coefficient key (0xF27C + slot), else a preset numbered by its position.
 */
public class PeqStageLoadRecordList extends PeqStage {
    private static final int SET_SIZE = 6;

    public PeqStageLoadRecordList(LorvevelPeqMgr mgr) {
        super(mgr);
        mRaceId = 0x0A00;
        mRaceRespType = 0x5B;
    }

    @Override
    protected RacePacket genCmd() {
        return genReadNvKeyPacket(Converter.shortToBytes((short) LorvevelPeqMgr.AUDIO_PATH_NV_KEY));
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "rx packet: " + Converter.byte2HexStr(packet));
        byte[] content = new byte[0];
        if (packet.length >= 8) {
            int len = Math.min(Converter.bytesToU16(packet[7], packet[6]), packet.length - 8);
            content = Arrays.copyOfRange(packet, 8, 8 + len);
        }
        if (content.length < 2) {
            content = new byte[]{0x00, 0x00}; // no set yet
        }
        int count = Converter.bytesToU16(content[1], content[0]);
        LinkedList<AudioPathRecord> records = new LinkedList<>();
        for (int i = 0; i < count && 2 + (i + 1) * SET_SIZE <= content.length; i++) {
            int pos = 2 + i * SET_SIZE + 4;
            int key = Converter.bytesToU16(content[pos + 1], content[pos]);
            int slot = key - LorvevelPeqMgr.PEQ_COEF_NV_KEY_BASE;
            if (slot >= 0 && slot < LorvevelPeqMgr.CUSTOM_EQ_NUM) {
                records.add(new AudioPathRecord(101 + slot, slot));
            } else {
                records.add(new AudioPathRecord(i + 1, -1));
            }
        }
        gMgrPeqData.setAudioPathTargetNvKey(Converter.shortToBytes((short) LorvevelPeqMgr.AUDIO_PATH_NV_KEY));
        gMgrPeqData.setWriteBackPeqSubsetContent(content);
        gMgrPeqData.setEqRecordList(records);
        mIsCompleted = true;
    }
}
