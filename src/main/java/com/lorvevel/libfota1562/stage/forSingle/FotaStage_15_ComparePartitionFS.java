/*
 * Rebuilds the target's image from the block table using each block's real length, so the padding
 * is left out, and hashes it with SHA-256. One 0x0431 query asks the earbud for the hash over the
 * partition address and that unpadded length, and the 32 hash bytes in the reply are compared with
 * the expected hash. A mismatch sets ERROR_SHA256 while the command is still marked Success, so
 * callers must read the error flag.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Checks the written file-system image: asks the earbud (0x0431) for the SHA-256 of the whole
 * written range and compares it with the image's; a difference is ERROR_SHA256.
 */
public class FotaStage_15_ComparePartitionFS extends FotaStage {
    /**
     * Hash computed in genRacePackets and compared in the reply handler, so start must run before
     * any reply arrives.
     */
    private byte[] mExpected;

    public FotaStage_15_ComparePartitionFS(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "15_ComparePartitionFS";
        mRaceId = 0x0431;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.ComparePartitionFS;
    }

    @Override
    public void genRacePackets() {
        mOtaMgr.mProgressRoleIndex = AgentPartnerEnum.values()[mTargetRoleId];
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (FotaStage_13_GetEraseStatus.Block b : FotaStage_13_GetEraseStatus.gPartitions[mTargetRoleId].values()) {
            image.write(b.data, 0, b.len);
        }
        mExpected = SHA256.calculate(image.toByteArray());
        // Ten bytes: storage type, role id, 4-byte address and 4-byte length.
        byte[] payload = new byte[10];
        payload[0] = mOtaMgr.getFotaStorageType();
        payload[1] = mTargetRoleId;
        System.arraycopy(Converter.intToByteArray(mOtaMgr.getPartitionAddress(mTargetRoleId)), 0, payload, 2, 4);
        // For a 10000-byte image the length sent is 10000, not the 12288 the erase-status query
        // covered.
        System.arraycopy(Converter.intToByteArray(image.size()), 0, payload, 6, 4);
        placeCmd(new RacePacket((byte) 0x5A, 0x0431, payload));
    }

    /**
     * Reply: [7] storage, [8] role, [9..12] address, [13..16] length, [17..48] SHA-256.
     */
    @Override
    public PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // A failed reply, or one under 49 bytes and so too short for the hash ending at index 48,
        // is marked NotSend for a retry without any comparison.
        if (status != 0 || packet.length < 49) {
            return updatePacketStatus((byte) 1);
        }
        if (!Arrays.equals(mExpected, Arrays.copyOfRange(packet, 17, 49))) {
            mIsErrorOccurred = true;
            mErrorCode = FotaErrorEnum.ERROR_SHA256;
        }
        return updatePacketStatus(status);
    }
}
