/*
 * Reads the agent and partner images whole, cuts each into 4 KB blocks, publishes the two block
 * tables in the shared left/right fields, and queues one erased-status query per role covering
 * that role's blocks. Each reply is matched back to its query by hex address plus hex role. Its
 * bitmap sets mIsErased on the blocks in table order, and only an agent reply can change
 * mSkipType. The erase and write totals shared with later stages come from the agent table alone.
 */
package com.lorvevel.libfota155x.stage.forTws;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * TWS twin of FotaStage_12_GetEraseStatus: splits the agent's and the partner's image into 4 KB
 * blocks at their partition addresses (gTwsLeft/RightDeviceDiffPartitions by the agent's side)
 * and asks the device (0x0433) which blocks of each role's partition are erased.
 */
public class FotaStage_22_TwsGetEraseStatus extends FotaStage {
    /**
     * The number of queries queued, shown as the denominator of the progress text; the response
     * counter below is the numerator, and both are reset by genRacePackets.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_22_TwsGetEraseStatus(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "22_TwsGetEraseStatus";
        mRaceId = 0x0433;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.TwsGetEraseStatus;
    }

    @Override
    public void genRacePackets() {
        try {
            byte[] agentImage, partnerImage;
            if (mOtaMgr.getFotaInputStream() != null) {
                // One image for both earbuds.
                agentImage = readAll(mOtaMgr.getFotaInputStream());
                partnerImage = agentImage;
            } else {
                agentImage = readAll(mOtaMgr.getFotaInputStreamAgent());
                partnerImage = readAll(mOtaMgr.getmFotaInputStream_Partner());
            }
            // Insertion order is ascending address, which is what lets bit i of a reply refer to
            // the i-th value of the table.
            LinkedHashMap<String, PARTITION_DATA> agentTable = split(agentImage, mOtaMgr.getFotaAgentPartitionStartAddress());
            LinkedHashMap<String, PARTITION_DATA> partnerTable = split(partnerImage, mOtaMgr.getFotaPartnerPartitionStartAddress());
            if (mOtaMgr.checkAgentIsRight()) {
                gTwsRightDeviceDiffPartitions = agentTable;
                gTwsLeftDeviceDiffPartitions = partnerTable;
            } else {
                gTwsLeftDeviceDiffPartitions = agentTable;
                gTwsRightDeviceDiffPartitions = partnerTable;
            }
            genCmd(AgentPartnerEnum.AGENT.getId(), mOtaMgr.getFotaAgentPartitionStartAddress(), agentTable.size());
            genCmd(AgentPartnerEnum.PARTNER.getId(), mOtaMgr.getFotaPartnerPartitionStartAddress(), partnerTable.size());

            // For example, 10 agent blocks give 10 erase and 160 write commands.
            gTotalEraseCmdCount = agentTable.size();
            gTotalWriteCmdCount = gTotalEraseCmdCount * 16;
        } catch (Exception e) {
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.EXCEPTION;
            gLorvevelFotaListenerMgr.notifyAppListenerError(mFotaStageIndex, mErrorCode, e.getMessage());
            return;
        }
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    /**
     * Reads until end of stream and does not close it.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }

    /**
     * A 5000-byte image at 0x1000 gives two entries: 0x1000 with 4096 data bytes and 0x2000 with
     * 904 bytes padded with 0xFF. An empty image gives an empty table.
     */
    private static LinkedHashMap<String, PARTITION_DATA> split(byte[] image, int startAddr) {
        LinkedHashMap<String, PARTITION_DATA> table = new LinkedHashMap<>();
        int addr = startAddr;
        for (int off = 0; off < image.length; off += 4096) {
            int len = Math.min(4096, image.length - off);
            byte[] block = new byte[4096];
            Arrays.fill(block, (byte) 0xFF);
            System.arraycopy(image, off, block, 0, len);
            byte[] addrBytes = Converter.intToByteArray(addr);
            table.put(Converter.byte2HexStr(addrBytes), new PARTITION_DATA(addrBytes, block, len));
            addr += 4096;
        }
        return table;
    }

    /**
     * The queried length is the whole block count, so 2 blocks ask about 8192 bytes.
     */
    private void genCmd(byte role, int startAddr, int blockCount) {
        byte[] addr = Converter.intToByteArray(startAddr);
        RacePacket cmd = new RaceCmdStorageGetPartitionErasedStatus(role, mOtaMgr.getFotaStorageType(), addr,
                Converter.intToByteArray(blockCount * 4096));
        mCmdPacketQueue.offer(cmd);
        // Key: hex address followed by the hex role, as the reply carries them.
        mCmdPacketMap.put(Converter.byte2HexStr(addr) + Converter.byte2HexStr(role), cmd);
    }

    /**
     * Reply: [7] storage, [8] role, [9..12] address, [13..16] length, [17..18] bitmap size LE,
     * [19..] bitmap, one bit per 4 KB block, MSB first, 1 = erased.
     */
    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        // The counter advances before the length check, so short or unmatched replies still move
        // the progress text.
        mResonseCounter++;
        gLorvevelFotaListenerMgr.notifyAppListenerStatus(String.format("GetPartitionEraseStatus: %d / %d", mResonseCounter, mInitialQueuedSize));
        if (packet.length < 19) {
            return;
        }
        byte role = packet[8];
        byte[] addr = Arrays.copyOfRange(packet, 9, 13);
        RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(addr) + Converter.byte2HexStr(role));
        if (cmd == null) {
            return;
        }
        if (status != 0) {
            cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);

        boolean agentIsRight = mOtaMgr.checkAgentIsRight();
        boolean isAgent = role == AgentPartnerEnum.AGENT.getId();
        // The right table is chosen when the role is on the right side, either the agent with the
        // agent on the right or the partner with the agent on the left.
        HashMap<String, PARTITION_DATA> table = (isAgent == agentIsRight)
                ? gTwsRightDeviceDiffPartitions : gTwsLeftDeviceDiffPartitions;
        // For example, a reported length of 8192 gives 2 bits.
        int totalBitNum = Converter.bytesToInt32(Arrays.copyOfRange(packet, 13, 17)) / 4096;
        int bitmapLen = Math.min(Converter.bytesToU16(packet[18], packet[17]), packet.length - 19);
        ArrayList<PARTITION_DATA> pds = new ArrayList<>(table.values());
        // For example, 3 blocks, a length of 12288 and a 1-byte bitmap give a limit of min(3, 8,
        // 3) = 3. Blocks past the limit keep their previous mIsErased.
        int bitLimit = Math.min(totalBitNum, Math.min(bitmapLen * 8, pds.size()));
        int erasedNum = 0;
        for (int i = 0; i < bitLimit; i++) {
            // Bit 0 tests byte 19 with mask 0x80; bit 9 tests byte 20 with mask 0x40.
            int mask = 0b10000000 >> (i % 8);
            boolean isErased = (packet[19 + i / 8] & mask) == mask;
            pds.get(i).mIsErased = isErased;
            if (isErased) {
                erasedNum++;
            }
        }

        // Only the agent is erased and programmed in this flow, so its blocks decide the skips.
        if (isAgent) {
            // If only some later blocks are erased, mSkipType is left as it was.
            if (!pds.isEmpty() && erasedNum == pds.size()) {
                mSkipType = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
            } else if (!pds.isEmpty() && pds.get(0).mIsErased) {
                mSkipType = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
            }
        }
    }
}
