/*
 * Splits the FOTA input stream into 4096-byte blocks keyed by device address, sends one request
 * asking which of those blocks are already erased, then marks each block from the returned bitmap.
 * genRacePackets must run first, because it fills the shared gSingleDeviceDiffPartitions map that
 * the response parser walks. It also sets the global erase and write command totals. The parser
 * sets mSkipType when every block is already erased, or when at least the first one is.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.fota.RaceCmdStorageGetPartitionErasedStatus;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage;
import com.lorvevel.libutils.Converter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class FotaStage_12_GetEraseStatus extends FotaStage {
    /**
     * Number of queued requests once generation ends; it is the denominator of the progress
     * message.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;
    private int mErasedNum = 0;

    public FotaStage_12_GetEraseStatus(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "12_GetEraseStatus";
        mRaceId = 0x0433;
        mRaceRespType = 93;
        mFotaStageIndex = FotaStageEnum.GetEraseStatus;
    }

    @Override
    public void genRacePackets() {

        int partition_addr = mOtaMgr.getFotaAgentPartitionStartAddress();
        byte[] startAddr = Converter.intToByteArray(partition_addr);
        String startAddrStr = Converter.byte2HexStr(startAddr);

        InputStream inputStream = mOtaMgr.getFotaInputStream();
        gSingleDeviceDiffPartitions = new LinkedHashMap<>();
        byte[] bytes = new byte[4096];
        Arrays.fill(bytes, (byte) 0xFF);

        int len;
        int total_len = 0;
        try {
            while ((len = inputStream.read(bytes)) != -1) {
                // Each read counts as a full block, so reads of 4096, 4096 and 1808 bytes give a
                // requested length of 12288.
                total_len += 4096;

                byte[] partionAddr = Converter.intToByteArray(partition_addr);
                String partionAddrStr = Converter.byte2HexStr(partionAddr);
                // Keys are hex strings of each block's start address, and LinkedHashMap keeps
                // insertion order, so list position i later matches bit i of the erase bitmap.
                gSingleDeviceDiffPartitions.put(partionAddrStr, new PARTITION_DATA(partionAddr, bytes, len));
                partition_addr += 4096;
            }

            byte[] totlaLen = Converter.intToByteArray(total_len);
            RacePacket racePacket = new RaceCmdStorageGetPartitionErasedStatus(
                    (byte) AgentPartnerEnum.AGENT.ordinal(), mOtaMgr.getFotaStorageType(), startAddr, totlaLen);

            mCmdPacketQueue.offer(racePacket);
            // The key joins the start address hex with the agent role byte hex, the same key the
            // parser rebuilds from reply bytes 9 to 12 and byte 8.
            mCmdPacketMap.put(startAddrStr + Converter.byte2HexStr((byte) AgentPartnerEnum.AGENT.ordinal()), racePacket);
        } catch (Exception e) {
            // On any exception in the try block the error goes to the app listener, and the
            // counters and totals below are left unchanged.
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.EXCEPTION;
            gLorvevelFotaListenerMgr.notifyAppListenerError(mFotaStageIndex, mErrorCode, e.getMessage());
            return;
        }
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;

        gTotalEraseCmdCount = gSingleDeviceDiffPartitions.values().size();
        // The write command total is sixteen per block, so 3 blocks give 48.
        gTotalWriteCmdCount = gTotalEraseCmdCount * 16;
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] rawRacePacket, byte status, int racePacketIndex) {
        gLogger.d(TAG, "resp status: " + status);
        // The counter rises before the length check, so short replies still advance the progress
        // message.
        mResonseCounter++;
        gLorvevelFotaListenerMgr.notifyAppListenerStatus(String.format("GetPartitionEraseStatus: %d / %d", mResonseCounter, mInitialQueuedSize));

        // The 19 bytes are the fixed header: storage at 7, role at 8, address at 9 to 12, length
        // at 13 to 16, bitmap size at 17 to 18, and the bitmap from 19 on.
        if (rawRacePacket == null || rawRacePacket.length < 19) {
            gLogger.d(TAG, "resp length too short");
            return;
        }

        byte storage = rawRacePacket[7];
        byte partnerRole = rawRacePacket[8];
        gLogger.d(TAG, "role: " + Converter.byte2HexStr(partnerRole));


        byte[] partitionAddress = new byte[4];
        System.arraycopy(rawRacePacket, 9, partitionAddress, 0, 4);
        gLogger.d(TAG, "partitionAddress: " + Converter.byte2HexStr(partitionAddress));

        byte[] partitionLength = new byte[4];
        System.arraycopy(rawRacePacket, 13, partitionLength, 0, 4);
        gLogger.d(TAG, "partitionLength: " + Converter.byte2HexStr(partitionLength));

        // There is one bitmap bit per 4096-byte block, so a length of 12288 gives 3 bits.
        int totalBitNum = Converter.bytesToInt32(partitionLength) / 4096;
        gLogger.d(TAG, "totalBitNum: " + totalBitNum);

        String partionAddrStr = Converter.byte2HexStr(partitionAddress);
        RacePacket racePacket = mCmdPacketMap.get(partionAddrStr + Converter.byte2HexStr(partnerRole));
        // When no packet matches the key, the status check is skipped and the bitmap is still
        // parsed.
        if (racePacket != null) {
            if (status != 0) {
                gLogger.d(TAG, "cmd error");
                racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
                return;
            }

            gLogger.d(TAG, "cmd success");
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }

        byte[] eraseStatusSize = new byte[2];
        System.arraycopy(rawRacePacket, 17, eraseStatusSize, 0, 2);
        gLogger.d(TAG, "eraseStatusSize: " + Converter.byte2HexStr(eraseStatusSize));
        // The size field is little-endian: the high byte comes second
        int eraseStatusByteLen = Math.min(Converter.bytesToU16(eraseStatusSize[1], eraseStatusSize[0]),
                rawRacePacket.length - 19);
        gLogger.d(TAG, "eraseStatusByteLen: " + eraseStatusByteLen);

        // The declared size is capped to the bytes actually present: a size of 8 with only 5
        // trailing bytes copies 5, so the copy cannot overrun.
        byte[] eraseStatus = new byte[eraseStatusByteLen];
        System.arraycopy(rawRacePacket, 19, eraseStatus, 0, eraseStatusByteLen);
        gLogger.d(TAG, "eraseStatus: " + Converter.byte2HexStr(eraseStatus));

        //Check partition erased flag
        mErasedNum = 0;
        // mErasedNum is reset on each reply; entry i of this list is the block at the start
        // address plus i times 4096.
        ArrayList<FotaStage.PARTITION_DATA> partitionDatas = new ArrayList<>(gSingleDeviceDiffPartitions.values());
        // Bits beyond the reply's block count, the bitmap length or the local block count are
        // ignored, and blocks past the limit keep their previous flag.
        int bitLimit = Math.min(totalBitNum, Math.min(eraseStatus.length * 8, partitionDatas.size()));
        // Bits are read most significant first, so block 10 reads byte 1 with mask 0x20.
        for (int i = 0; i < bitLimit; i++) {
            int byte_index = i / 8;
            int offset = i % 8;

            //Find the specific bit in the byte
            int index = 0b10000000 >> offset;

            //Check the specific bit is 1
            boolean isErased = (eraseStatus[byte_index] & index) == index;
            partitionDatas.get(i).mIsErased = isErased;
            if (isErased) {
                mErasedNum++;
            }
        }

        //Display
        for (byte temp : eraseStatus) {
            gLogger.d(TAG, "eraseStatus: " + Integer.toBinaryString(temp & 0xFF).replace(' ', '0'));
        }

        // If all blocks are erased, CompareErase_stages is chosen; if not, an erased first block
        // selects Compare_stages, and otherwise mSkipType is left unchanged.
        if (mErasedNum == gSingleDeviceDiffPartitions.size()) {
            mSkipType = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        } else if (!partitionDatas.isEmpty() && partitionDatas.get(0).mIsErased) {
            mSkipType = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
        }
    }
}
