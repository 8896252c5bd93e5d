package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.model.StoragePageData;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Single-device twin of FotaStage_25_TwsWriteFlash: one page-program command (0x0402) per 256-byte
 * page holding data in the diff partitions of gSingleDeviceDiffPartitions.
 */
public class FotaStage_15_WriteFlash extends FotaStage {
    private static final int INT_256 = 256;
    private int mInitialQueuedSize = 0, mResonseCounter = 0;

    /**
     * Payload: storage type, page count, then per page CRC8 (1B) + address (4B) + data (256B).
     */
    class RaceCmdStoragePageProgram extends RacePacket {
        RaceCmdStoragePageProgram(byte storageType, StoragePageData[] pages) {
            super((byte) 0x5A, FotaStage_15_WriteFlash.this.mRaceId);
            byte[] payload = new byte[pages.length * 261 + 2];
            payload[0] = storageType;
            payload[1] = (byte) pages.length;
            for (int i = 0; i < pages.length; ++i) {
                System.arraycopy(pages[i].toRaw(), 0, payload, i * 261 + 2, 261);
            }
            setPayload(payload);
            setAddr(pages[0].StorageAddress);
        }
    }

    public FotaStage_15_WriteFlash(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "15_WriteFlash";
        mRaceId = 0x0402;
        mFotaStageIndex = FotaStageEnum.WriteFlash;
        mTxSchedulePriority = TxSchedulePriority.Low;
        gRealWriteCmdCount = 0;
    }

    @Override
    public void genRacePackets() {
        for (PARTITION_DATA pd : gSingleDeviceDiffPartitions.values()) {
            if (!pd.mIsDiff) {
                continue;
            }
            int beginAddr = Converter.bytesToInt32(pd.mAddr);
            int endAddr = beginAddr + pd.mDataLen;
            for (int offset = 0; beginAddr + offset < endAddr; offset += INT_256) {
                int dataLen = Math.min(INT_256, endAddr - beginAddr - offset);
                byte[] data = new byte[INT_256];
                Arrays.fill(data, (byte) 0xFF);
                System.arraycopy(pd.mData, offset, data, 0, dataLen);
                // Pages holding only 0xFF stay as the erase left them.
                if (ContentChecker.isAllDummyHexFF(data)) {
                    continue;
                }
                CRC8 crc8 = new CRC8((byte) 0x00);
                crc8.update(data);
                byte[] addr = Converter.intToByteArray(beginAddr + offset);
                StoragePageData page = new StoragePageData((byte) crc8.getValue(), addr, data);
                RacePacket cmd = new RaceCmdStoragePageProgram(mOtaMgr.getFotaStorageType(), new StoragePageData[]{page});
                mCmdPacketQueue.offer(cmd);
                mCmdPacketMap.put(Converter.byte2HexStr(addr), cmd);
                gRealWriteCmdCount++;
            }
        }
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    /**
     * Reply: [7] storage type, [8] completed page count, [9..] the page addresses, 4 bytes each.
     */
    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        if (status != 0 || packet.length < 13) {
            return;
        }
        int count = Math.min(Math.max(packet[8] & 0xFF, 1), (packet.length - 9) / 4);
        for (int i = 0; i < count; i++) {
            byte[] respAddr = Arrays.copyOfRange(packet, 9 + i * 4, 13 + i * 4);
            RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(respAddr));
            if (cmd == null) {
                gLogger.e(TAG, "cmd is null!");
                mStatusCode = 17;
                return;
            }
            if (packet[8] == 0) {
                cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
                mStatusCode = 16;
                return;
            }
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            mResonseCounter++;
            gLorvevelFotaListenerMgr.notifyAppListenerStatus(String.format("Programming: %d / %d", mResonseCounter, mInitialQueuedSize));
        }
    }
}
