/*
 * Reads the whole image stream for mTargetRoleId, cuts it into 4 KB blocks padded with 0xFF, and
 * stores them in that role's static gPartitions table, keyed by the hex of each flash address,
 * starting at the manager's partition address. It then queues one 0x0433 query for the covered
 * range, and the reply's bitmap sets each block's erased flag. The erase, write and compare stages
 * read the same table, so this stage must run first for a role; running it again clears and
 * refills that role's table.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.fota.RaceCmdStorageGetPartitionErasedStatus;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Splits the image for one earbud (mTargetRoleId) into 4 KB blocks at its partition address and
 * asks the earbud (0x0433) which of them are erased already.
 */
public class FotaStage_13_GetEraseStatus extends FotaStage {
    /** The blocks of the image of each role id, in address order. */
    public static final LinkedHashMap<String, Block>[] gPartitions = newTables();

    /** One 4 KB block of the image at its flash address. */
    public static class Block {
        public final byte[] addr;
        public final byte[] data;
        /**
         * Count of real image bytes in data; it is below 4096 only for the last block, whose
         * remainder is 0xFF.
         */
        public final int len;
        /**
         * Set from the reply bitmap and false until then.
         */
        public boolean erased;

        Block(byte[] addr, byte[] data, int len) {
            this.addr = addr;
            this.data = data;
            this.len = len;
        }
    }

    /**
     * Builds two tables, for role ids 0 and 1; a generic array can only be created through the raw
     * type, hence the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, Block>[] newTables() {
        return new LinkedHashMap[]{new LinkedHashMap<String, Block>(), new LinkedHashMap<String, Block>()};
    }

    public FotaStage_13_GetEraseStatus(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "13_GetEraseStatus";
        mRaceId = 0x0433;
        mRaceRespType = 0x5D;
        mTargetRoleId = AgentPartnerEnum.AGENT.getId();
        mFotaStageIndex = FotaStageEnum.GetEraseStatus;
    }

    /**
     * genRacePackets reads this stream to its end; with the one-argument constructor it is null,
     * so the read throws and the stage ends with EXCEPTION.
     */
    public FotaStage_13_GetEraseStatus(Lorvevel1562FotaMgr otaMgr, java.io.InputStream image) {
        this(otaMgr);
        mInputStream = image;
    }

    @Override
    public void genRacePackets() {
        LinkedHashMap<String, Block> table = gPartitions[mTargetRoleId];
        // Cleared so that blocks of an earlier image for this role do not remain.
        table.clear();
        int start = mOtaMgr.getPartitionAddress(mTargetRoleId);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = mInputStream.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            byte[] image = bos.toByteArray();
            // A 10000-byte image gives three blocks at start, start+4096 and start+8192; the last
            // has len 1808 and 2288 bytes of 0xFF padding.
            for (int off = 0; off < image.length; off += 4096) {
                byte[] block = new byte[4096];
                Arrays.fill(block, (byte) 0xFF);
                int len = Math.min(4096, image.length - off);
                System.arraycopy(image, off, block, 0, len);
                byte[] addr = Converter.intToByteArray(start + off);
                table.put(Converter.byte2HexStr(addr), new Block(addr, block, len));
            }
        } catch (Exception e) {
            // No query is queued after a read failure, so only the error flag reports it.
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.EXCEPTION;
            return;
        }
        // Checks the block-rounded size: a 10000-byte image counts as 12288 bytes, so a 10240-byte
        // partition fails with FILESYSTEM_SIZE_FAIL, yet the query below is still queued.
        if (table.size() * 4096 > mOtaMgr.getPartitionLength(mTargetRoleId)) {
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.FILESYSTEM_SIZE_FAIL;
        }
        mOtaMgr.mProgressRoleIndex = AgentPartnerEnum.values()[mTargetRoleId];
        // Queries the same rounded range: the start address and the block count times 4096.
        placeCmd(new RaceCmdStorageGetPartitionErasedStatus(mTargetRoleId, mOtaMgr.getFotaStorageType(),
                Converter.intToByteArray(start), Converter.intToByteArray(table.size() * 4096)));
    }

    /**
     * Reply: [7] storage, [8] role, [9..12] address, [13..16] length, [17..18] bitmap size LE,
     * [19..] bitmap, one bit per 4 KB block, MSB first, 1 = erased.
     */
    @Override
    public PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        if (status != 0 || packet.length < 19) {
            return updatePacketStatus((byte) 1);
        }
        ArrayList<Block> blocks = new ArrayList<>(gPartitions[mTargetRoleId].values());
        // Number of blocks the reply covers, taken from its length field and capped at the table
        // size.
        int bits = Math.min(Converter.bytesToInt32(Arrays.copyOfRange(packet, 13, 17)) / 4096, blocks.size());
        // Bitmap size from bytes 17..18, capped at the bytes actually present from index 19.
        int mapLen = Math.min(Converter.bytesToU16(packet[18], packet[17]), packet.length - 19);
        // Bit i describes block i: for i = 9 the code reads byte 20 with mask 0x80 >> 1 = 0x40;
        // blocks beyond the bits read keep erased false.
        for (int i = 0; i < Math.min(bits, mapLen * 8); i++) {
            int mask = 0x80 >> (i % 8);
            blocks.get(i).erased = (packet[19 + i / 8] & mask) == mask;
        }
        return updatePacketStatus(status);
    }
}
