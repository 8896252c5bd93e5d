package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdStoragePageProgram;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.StoragePageData;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Programs the differing pages of a single device's firmware into its FOTA storage (RACE 0x0402),
 * gPageCountOfWriteCmd pages of 256 bytes per command; pages that are all 0xFF are skipped. The
 * single-device counterpart of FotaStage_22_TwsProgramDiffFotaStorage.
 */
public class FotaStage_12_ProgramDiffFotaStorage extends FotaStage {
    private static final int INT_256 = 256;

    private int mInitialQueuedSize = 0;
    private int mResponseCounter = 0;

    public FotaStage_12_ProgramDiffFotaStorage(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceId = 0x0402;
        gRealWriteCmdCount = 0;
    }

    @Override
    public void genRacePackets() {
        LinkedList<StoragePageData> pages = new LinkedList<>();
        for (PARTITION_DATA pd : gSingleDeviceDiffPartitions.values()) {
            if (!pd.mIsDiff) {
                continue;
            }
            int addr = Converter.bytesToInt32(pd.mAddr);
            for (int offset = 0; offset < pd.mDataLen; offset += INT_256) {
                byte[] data = new byte[INT_256];
                Arrays.fill(data, (byte) 0xFF);
                System.arraycopy(pd.mData, offset, data, 0, Math.min(INT_256, pd.mDataLen - offset));
                if (ContentChecker.isAllDummyHexFF(data)) {
                    continue;
                }
                CRC8 crc8 = new CRC8((byte) 0x00);
                crc8.update(data);
                pages.add(new StoragePageData((byte) crc8.getValue(), Converter.intToByteArray(addr + offset), data));
            }
        }
        for (int index = 0; index < pages.size(); index += gPageCountOfWriteCmd) {
            LinkedList<StoragePageData> cmdPages = new LinkedList<>(pages.subList(index, Math.min(index + gPageCountOfWriteCmd, pages.size())));
            StoragePageData[] spds = cmdPages.toArray(new StoragePageData[0]);
            RacePacket cmd = new RaceCmdStoragePageProgram(mOtaMgr.getFotaStorageType(), (byte) spds.length, spds);
            mCmdPacketQueue.offer(cmd);
            // keyed by the address of the first page in the command
            mCmdPacketMap.put(Converter.byte2HexStr(spds[0].StorageAddress), cmd);
            gRealWriteCmdCount++;
        }
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResponseCounter = 0;
    }

    /**
     * Reply from byte 7: storage type, count of written pages, then their addresses (4 bytes
     * each); a command counts as done when the address of its first page comes back.
     */
    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, String.format("RACE_STORAGE_PAGE_PROGRAM resp status: %d", (int) status));
        if (status != 0 || packet.length < 9) {
            return false;
        }
        byte completedPageCount = packet[8];
        if (completedPageCount < 0 || packet.length < 9 + completedPageCount * 4) {
            return false;
        }
        for (int i = 0; i < completedPageCount; i++) {
            byte[] respAddr = Arrays.copyOfRange(packet, 9 + i * 4, 13 + i * 4);
            RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(respAddr));
            if (cmd != null) {
                if (cmd.isRespStatusSuccess()) {
                    return false;
                }
                cmd.setIsRespStatusSuccess();
                mResponseCounter++;
                mOtaMgr.notifyAppListnerStatus(String.format("Programming: %d / %d", mResponseCounter, mInitialQueuedSize));
            }
        }
        return true;
    }
}
