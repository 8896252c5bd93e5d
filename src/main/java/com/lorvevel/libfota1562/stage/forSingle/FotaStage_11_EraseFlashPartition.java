/*
 * Builds one 0x0404 erase command for each block in the target's image table that the erase-status
 * query did not report as erased, keyed by the block address in hex. Each reply names the erased
 * address, which finds its command and marks it Success, so the stage completes once every queued
 * block is answered. The command count goes into gRealEraseCmdCount for progress, and the stage
 * runs at low scheduler priority.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Erases (0x0404) every 4 KB block of the image that is not erased yet on the target earbud.
 */
public class FotaStage_11_EraseFlashPartition extends FotaStage {
    public FotaStage_11_EraseFlashPartition(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "11_EraseFlashPartition";
        mRaceId = 0x0404;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.EraseFlashPartition;
        mTxSchedulePriority = TxSchedulePriority.Low;
    }

    @Override
    public void genRacePackets() {
        mOtaMgr.mProgressRoleIndex = AgentPartnerEnum.values()[mTargetRoleId];
        // Reset before counting so a rerun for the same role does not add to an old total; if
        // every block is already erased the count stays 0, no command is queued and isCompleted
        // holds at once.
        gRealEraseCmdCount[mTargetRoleId] = 0;
        // Needs FotaStage_13_GetEraseStatus to have filled gPartitions for this role and set the
        // erased flags first.
        for (FotaStage_13_GetEraseStatus.Block b : FotaStage_13_GetEraseStatus.gPartitions[mTargetRoleId].values()) {
            if (b.erased) {
                continue;
            }
            // Payload: storage type, erase length 4096, block address.
            byte[] payload = new byte[9];
            payload[0] = mOtaMgr.getFotaStorageType();
            System.arraycopy(Converter.intToByteArray(4096), 0, payload, 1, 4);
            System.arraycopy(b.addr, 0, payload, 5, 4);
            // The address hex is the map key, which the reply handler rebuilds from bytes 12..15
            // to find this command.
            placeCmd(new RacePacket((byte) 0x5A, 0x0404, payload), Converter.byte2HexStr(b.addr));
            gRealEraseCmdCount[mTargetRoleId]++;
        }
    }

    /**
     * Reply: [7] storage type, [8..11] length, [12..15] address of the erased block.
     */
    @Override
    public PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // A failed or short reply marks nothing, so its command stays unanswered for the retry
        // pass.
        if (status != 0 || packet.length < 16) {
            return PacketStatusEnum.NotSend;
        }
        // A reply address that matches no queued command is ignored.
        RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(Arrays.copyOfRange(packet, 12, 16)));
        if (cmd != null) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        }
        return PacketStatusEnum.Success;
    }
}
