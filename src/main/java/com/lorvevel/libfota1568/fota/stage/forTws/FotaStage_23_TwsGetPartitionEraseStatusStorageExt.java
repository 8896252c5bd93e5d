package com.lorvevel.libfota1568.fota.stage.forTws;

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
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * TWS cut of FotaStage_13_GetPartitionEraseStatusStorageExt: splits the agent's and the partner's
 * firmware into 4 KB pieces at their partition addresses, asks each earbud (role 0 agent, role 1
 * partner) in mIntExtPartLen chunks which blocks are erased (RACE 0x0433), and marks the pieces.
 * Both sides all erased lets compare and erase be skipped; both first blocks erased lets the
 * compare be skipped.
 */
public class FotaStage_23_TwsGetPartitionEraseStatusStorageExt extends FotaStage {
    private int mInitialQueuedSize = 0;
    private int mResponseCounter = 0;
    private final HashMap<Byte, ByteArrayOutputStream> mEraseStatus = new HashMap<>();
    private final HashMap<Byte, Integer> mTotalBitNum = new HashMap<>();

    public FotaStage_23_TwsGetPartitionEraseStatusStorageExt(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceId = 0x0433;
        mRaceRespType = 0x5D;
    }

    private HashMap<String, PARTITION_DATA> tableOf(byte role) {
        boolean agentIsRight = mOtaMgr.checkAgentIsRight();
        // the agent's firmware goes to the table of the agent's side, the partner's to the other
        return (role == 0) == agentIsRight ? gTwsRightDeviceDiffPartitions : gTwsLeftDeviceDiffPartitions;
    }

    @Override
    public void genRacePackets() {
        gTwsLeftDeviceDiffPartitions = new LinkedHashMap<>();
        gTwsRightDeviceDiffPartitions = new LinkedHashMap<>();
        try {
            genRolePackets((byte) 0, mOtaMgr.getFotaInputStream(), mOtaMgr.getFotaPartitionStartAddress());
            genRolePackets((byte) 1, mOtaMgr.getFotaInputStreamPartner(), mOtaMgr.getFotaPartitionStartAddressPartner());
        } catch (IOException e) {
            mOtaMgr.notifyAppListenerError(e.getMessage());
            return;
        }
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResponseCounter = 0;

        gTotalEraseCmdCount = tableOf((byte) 0).size();
        // ceiling of the pages over the pages per write command
        gTotalWriteCmdCount = (gTotalEraseCmdCount * 16 + gPageCountOfWriteCmd - 1) / gPageCountOfWriteCmd;
    }

    private void genRolePackets(byte role, InputStream ios, int startAddress) throws IOException {
        HashMap<String, PARTITION_DATA> table = tableOf(role);
        byte[] data = new byte[4096];
        int len;
        int totalLen = 0;
        int addr = startAddress;
        while ((len = ios.read(data)) != -1) {
            byte[] bytesAddr = Converter.intToByteArray(addr);
            table.put(Converter.byte2HexStr(bytesAddr), new PARTITION_DATA(bytesAddr, data, len));
            addr += 4096;
            totalLen += 4096;
        }
        mEraseStatus.put(role, new ByteArrayOutputStream());
        mTotalBitNum.put(role, 0);

        int queryAddr = startAddress;
        while (totalLen > 0) {
            int partLen = Math.min(mIntExtPartLen, totalLen);
            byte[] bytesAddr = Converter.intToByteArray(queryAddr);
            RacePacket cmd = new RaceCmdStorageGetPartitionErasedStatus(role, mOtaMgr.getFotaStorageType(), bytesAddr, Converter.intToByteArray(partLen));
            mCmdPacketQueue.offer(cmd);
            // address plus role, as rebuilt from the reply
            mCmdPacketMap.put(Converter.byte2HexStr(bytesAddr) + Converter.byte2HexStr(role), cmd);
            queryAddr += partLen;
            totalLen -= partLen;
        }
    }

    /**
     * Reply from byte 7: storage type, role, address (4 bytes), length (4 bytes), bitmap size
     * (2 bytes, little-endian), bitmap with one bit per 4 KB block, most significant bit first.
     */
    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        final int headerLen = 19;
        if (status != 0 || packet.length < headerLen) {
            return false;
        }
        byte role = packet[8];
        byte[] address = Arrays.copyOfRange(packet, 9, 13);
        int totalBitNum = Converter.bytesToInt32(Arrays.copyOfRange(packet, 13, 17)) / 4096;
        int bitmapLen = Converter.bytesToU16(packet[18], packet[17]);
        if (packet.length - headerLen < bitmapLen || !mEraseStatus.containsKey(role)) {
            return false;
        }
        RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(address) + Converter.byte2HexStr(role));
        if (cmd == null || cmd.isRespStatusSuccess()) {
            return false;
        }
        cmd.setIsRespStatusSuccess();
        // replies are taken in address order, as the queries went out
        mEraseStatus.get(role).write(packet, headerLen, bitmapLen);
        mTotalBitNum.put(role, mTotalBitNum.get(role) + totalBitNum);
        mResponseCounter++;
        mOtaMgr.notifyAppListnerStatus(String.format("GetPartitionEraseStatus: %d / %d", mResponseCounter, mInitialQueuedSize));
        return true;
    }

    /** Marks the erased pieces of one side; returns how many are erased. */
    private int checkEraseStatus(byte role) {
        ArrayList<PARTITION_DATA> list = new ArrayList<>(tableOf(role).values());
        byte[] bitmap = mEraseStatus.get(role).toByteArray();
        int bitLimit = Math.min(Math.min(mTotalBitNum.get(role), list.size()), bitmap.length * 8);
        int erasedNum = 0;
        for (int i = 0; i < bitLimit; i++) {
            int bit = 0x80 >> (i % 8);
            list.get(i).mIsErased = (bitmap[i / 8] & bit) == bit;
            if (list.get(i).mIsErased) {
                erasedNum++;
            }
        }
        return erasedNum;
    }

    @Override
    public boolean isCompleted() {
        if (!super.isCompleted()) {
            return false;
        }
        gLogger.d(TAG, "all resp collected");
        boolean allErased = true;
        boolean firstErased = true;
        for (byte role = 0; role <= 1; role++) {
            ArrayList<PARTITION_DATA> list = new ArrayList<>(tableOf(role).values());
            allErased &= checkEraseStatus(role) == list.size();
            firstErased &= list.isEmpty() || list.get(0).mIsErased;
        }
        if (allErased) {
            mSkipType = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        } else if (firstErased) {
            mSkipType = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
        }
        return true;
    }
}
