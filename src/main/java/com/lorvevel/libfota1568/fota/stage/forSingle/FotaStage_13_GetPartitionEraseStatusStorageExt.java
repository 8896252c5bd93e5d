/*
 * Queries the device for which 4096-byte blocks of the FOTA partition are already erased, as the
 * agent role (0x00). genRacePackets splits the update stream into 4096-byte blocks keyed by hex
 * address. It then queues one erase-status query per mIntExtPartLen span, plus one for any
 * remainder. Each agent response is matched to its query by address plus role, and its bitmap
 * bytes are appended to mAgentEraseStatus. Once every query in mCmdPacketMap is marked successful,
 * isCompleted maps the collected bits onto the blocks in address order and picks which later
 * stages to skip.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.RaceCmdStorageGetPartitionErasedStatus;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class FotaStage_13_GetPartitionEraseStatusStorageExt extends FotaStage {
    private static final String TAG = "FotaStage_13_GetPartitionEraseStatusStorage";

    private int mInitialQueuedSize = 0;
    /**
     * Counts accepted agent responses and is shown against mInitialQueuedSize in the progress
     * message.
     */
    private int mResonseCounter = 0;
    private int mErasedNum = 0;
    private int mAgentPartitionNum;
    private int mAgentTotalBitNum;
    private int mAgentErasedNum;
    private int mClientPartitionNum;
    private int mClientTotalBitNum;
    private int mClientErasedNum;

    /**
     * Agent bitmap bytes, concatenated in the order the responses arrive.
     */
    private ByteArrayOutputStream mAgentEraseStatus = new ByteArrayOutputStream();
    private ByteArrayOutputStream mClientEraseStatus = new ByteArrayOutputStream();

    public FotaStage_13_GetPartitionEraseStatusStorageExt(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        mRaceId = 1075;
        mRaceRespType = 93;
    }

    @Override
    public void genRacePackets() {

        int startAddress = mOtaMgr.getFotaPartitionStartAddress();

        InputStream ios = mOtaMgr.getFotaInputStream();
        // A LinkedHashMap keeps blocks in ascending address order, which checkEraseStatus relies
        // on when it assigns bit i to the i-th block.
        gSingleDeviceDiffPartitions = new LinkedHashMap<>();
        int len = -1;
        byte[] data = new byte[4096];
        Arrays.fill(data, (byte) 0xFF);
        try {
            int total_len = 0;
            while ((len = ios.read(data)) != -1) {
                total_len = total_len + 4096;
                byte[] bytesAddr = Converter.intToByteArray(startAddress);
                String strAddr = Converter.byte2HexStr(bytesAddr);
                gSingleDeviceDiffPartitions.put(strAddr, new PARTITION_DATA(bytesAddr, data, len));

                startAddress = startAddress + 4096;
            }

            // Example: five blocks give total_len 20480, and with mIntExtPartLen 8192 that makes
            // two full-length queries at start and start+8192, then one 4096-byte query at
            // start+16384.
            int countOfPartLen = total_len / mIntExtPartLen;
            int rest = total_len % mIntExtPartLen;
            byte[] bPartLen = Converter.intToByteArray(mIntExtPartLen);
            byte[] bRestLen = Converter.intToByteArray(rest);

            int queryStartAddr = mOtaMgr.getFotaPartitionStartAddress();
            for (int i = 0; i < countOfPartLen; ++i) {
                byte[] startBytesAddr = Converter.intToByteArray(queryStartAddr);
                // The key is the hex address followed by role byte 00, the same form
                // parsePayloadAndCheckCompeted builds from a response, so answers can be matched
                // to their queries.
                String agentCmdMapKey = Converter.byte2HexStr(startBytesAddr) + Converter.byte2HexStr((byte) 0x00);
                RacePacket agent_racePacket = new RaceCmdStorageGetPartitionErasedStatus((byte) 0x00, mOtaMgr.getFotaStorageType(), startBytesAddr, bPartLen);
                mCmdPacketQueue.offer(agent_racePacket);
                mCmdPacketMap.put(agentCmdMapKey, agent_racePacket);

                queryStartAddr = queryStartAddr + mIntExtPartLen;
            }
            if (rest > 0) {
                byte[] startBytesAddr = Converter.intToByteArray(queryStartAddr);
                String agentCmdMapKey = Converter.byte2HexStr(startBytesAddr) + Converter.byte2HexStr((byte) 0x00);
                RacePacket agent_racePacket = new RaceCmdStorageGetPartitionErasedStatus((byte) 0x00, mOtaMgr.getFotaStorageType(), startBytesAddr, bRestLen);
                mCmdPacketQueue.offer(agent_racePacket);
                mCmdPacketMap.put(agentCmdMapKey, agent_racePacket);
            }

        } catch (IOException e) {
            // On a read failure the listener is told, and the queue size and write counts below
            // are not set.
            mOtaMgr.notifyAppListenerError(e.getMessage());
            return;
        }

        this.mInitialQueuedSize = mCmdPacketQueue.size();
        this.mResonseCounter = 0;

        gTotalEraseCmdCount = gSingleDeviceDiffPartitions.values().size();
        // Each block counts as 16 units, rounded up to whole write commands: 10 blocks with
        // gPageCountOfWriteCmd 24 give 160/24 = 6 remainder 16, so 7.
        gTotalWriteCmdCount = gTotalEraseCmdCount * 16 / gPageCountOfWriteCmd;
        if ((gTotalEraseCmdCount * 16) % gPageCountOfWriteCmd != 0) {
            gTotalWriteCmdCount++;
        }
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {

        // Returns false, so nothing is recorded, for a different response type, a nonzero status,
        // a too-short payload or a repeated answer to an already-satisfied query.
        if (raceType != 93) {
            gLogger.d(TAG, "raceType: " + raceType);
            return false;
        }

        gLogger.d(TAG, "resp status: " + status);
        if (status != 0) {
            return false;
        }

        // status, role, address (4), length (4) and erase status size (2) follow the 7-byte header
        final int headerLen = 7 + 1 + 1 + 4 + 4 + 2;
        if (payload == null || payload.length < headerLen) {
            gLogger.d(TAG, "payload too short");
            return false;
        }
        // headerLen is 19, and both reads of the size take bytes 17 and 18 in the same order, so
        // this bounds check covers the bitmap copy further down.
        int declaredEraseStatusLen = Converter.bytesToU16(payload[headerLen - 1], payload[headerLen - 2]);
        if (payload.length - headerLen < declaredEraseStatusLen) {
            gLogger.d(TAG, "payload shorter than erase status size");
            return false;
        }

        // check race payload status
        int offset = 7;
        byte raceStatus = payload[offset];
        offset += 1;

        byte role = payload[offset];
        gLogger.d(TAG, "role: " + Converter.byte2HexStr(role));
        offset += 1;

        byte[] partitionAddress = new byte[4];
        System.arraycopy(payload, offset, partitionAddress, 0, partitionAddress.length);
        gLogger.d(TAG, "partitionAddress: " + Converter.byte2HexStr(partitionAddress));

        String strAddr = Converter.byte2HexStr(partitionAddress);
        String mapKey = strAddr + Converter.byte2HexStr(role);
        RacePacket cmd = mCmdPacketMap.get(mapKey);

        if (null != cmd) {
            // A second response for the same key is dropped so its bitmap is not appended twice.
            if (cmd.isRespStatusSuccess()) {
                return false;
            } else {
                gLogger.d(TAG, "cmd success, key: " + mapKey);
                cmd.setIsRespStatusSuccess();
            }
        }

        offset += partitionAddress.length;

        byte[] partitionLength = new byte[4];
        System.arraycopy(payload, offset, partitionLength, 0, partitionLength.length);
        gLogger.d(TAG, "partitionLength: " + Converter.byte2HexStr(partitionLength));

        // One bit per 4096-byte block, so a length of 8192 gives 2 bits.
        int totalBitNum = Converter.bytesToInt32(partitionLength) / 4096;
        gLogger.d(TAG, "totalBitNum: " + String.valueOf(totalBitNum));

        offset += partitionLength.length;

        byte[] eraseStatusSize = new byte[2];
        System.arraycopy(payload, offset, eraseStatusSize, 0, eraseStatusSize.length);
        gLogger.d(TAG, "eraseStatusSize: " + Converter.byte2HexStr(eraseStatusSize));

        int eraseStatusByteLen = Converter.bytesToU16(eraseStatusSize[1], eraseStatusSize[0]);
        gLogger.d(TAG, "eraseStatusByteLen: " + String.valueOf(eraseStatusByteLen));

        offset += eraseStatusSize.length;
        byte[] eraseStatus = new byte[eraseStatusByteLen];
        System.arraycopy(payload, offset, eraseStatus, 0, eraseStatus.length);
        gLogger.d(TAG, "eraseStatus: " + Converter.byte2HexStr(eraseStatus));

        // Only agent-role responses feed the bitmap and the progress count, while other roles
        // still return true.
        if (role == 0x00) {
            mAgentTotalBitNum += totalBitNum;
            try {
                mAgentEraseStatus.write(eraseStatus);
                mResonseCounter++;
                mOtaMgr.notifyAppListnerStatus(String.format("GetPartitionEraseStatus: %d / %d", mResonseCounter, mInitialQueuedSize));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private void checkEraseStatus(byte role, int totalBitNum, byte[] eraseStatus) {

        HashMap<String, PARTITION_DATA> targetTable;

        int erasedNum = 0;
        targetTable = gSingleDeviceDiffPartitions;

        ArrayList partitionList = new ArrayList<>(targetTable.values());
        // Clamped to the smallest of the reported bits, the known blocks and the available bits,
        // so neither the list nor the array is read past its end.
        int bitLimit = Math.min(totalBitNum, partitionList.size());
        bitLimit = (int) Math.min((long) bitLimit, (long) eraseStatus.length * 8);
        for (int i = 0; i < bitLimit; i++) {
            int byteIndex = i / 8;
            int bitOffset = i % 8;
            // one bit per partition, most significant bit first
            int bitResult = 0x80 >> bitOffset;
            // Example: i = 10 reads byte 1 with mask 0x80 >> 2 = 0x20.
            boolean isErased = ((eraseStatus[byteIndex] & bitResult) == bitResult) ? true : false;
            ((PARTITION_DATA) partitionList.get(i)).mIsErased = isErased;

            if (isErased) {
                erasedNum++;
            }
            gLogger.d(TAG, "partition " + String.valueOf(i) + " isErased = " + String.valueOf(isErased));
        }

        // Only the agent counts are kept, and isCompleted compares mAgentErasedNum with the block
        // count.
        if (role == 0x00) {
            mAgentPartitionNum = targetTable.size();
            mAgentErasedNum = erasedNum;
        }
    }

    @Override
    public boolean isCompleted() {
        // Any query still lacking a successful response keeps the stage incomplete, and the bitmap
        // is decoded only once all have answered.
        Collection<RacePacket> collection = mCmdPacketMap.values();
        for (RacePacket cmd : collection) {
            if (!cmd.isRespStatusSuccess()) {
                RaceCmdStorageGetPartitionErasedStatus tmp = (RaceCmdStorageGetPartitionErasedStatus) cmd;
                String msg = "addr is not resp yet: addr = " + Converter.byte2HexStr(tmp.getAddr()) +
                        ", role = " + Converter.byte2HexStr(tmp.getRole());
                gLogger.d(TAG, msg);
                return false;
            }
        }
        gLogger.d(TAG, "all resp collected");
        checkEraseStatus((byte) 0x00, mAgentTotalBitNum, mAgentEraseStatus.toByteArray());

        ArrayList partitionList = new ArrayList<>(gSingleDeviceDiffPartitions.values());

        // If all blocks are erased, the compare and erase stages are skipped. Otherwise, if the
        // first block is erased, only the compare stages are skipped, and if not, mSkipType is
        // left as it was. An empty block list meets the first test, so get(0) is never reached
        // with no blocks.
        if (mAgentErasedNum == gSingleDeviceDiffPartitions.size()) {
            mSkipType = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        } else {
            PARTITION_DATA fistPartition = (PARTITION_DATA) partitionList.get(0);
            if (fistPartition.mIsErased) {
                mSkipType = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
            }
        }
        return true;
    }
}
