/*
 * Walks each block of the target's image table in 256-byte steps, skips pages that hold only 0xFF,
 * and queues one command per remaining page, keyed by its flash address in hex. A reply may list
 * several programmed addresses, and each one marks its command Success, so completion needs every
 * page acknowledged. gTotalWriteCmdCount records the page count per role for progress, and the
 * commands go out at low priority.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.model.StoragePageData;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Programs the image into the target earbud, one page-program command (0x0402) per 256-byte page
 * holding data: storage type, page count 1, then CRC8 + address + 256 data bytes.
 */
public class FotaStage_12_WriteFlash extends FotaStage {
    public FotaStage_12_WriteFlash(Lorvevel1562FotaMgr otaMgr) {
        super(otaMgr);
        TAG = "12_WriteFlash";
        mRaceId = 0x0402;
        mRaceRespType = 0x5B;
        mFotaStageIndex = FotaStageEnum.WriteFlash;
        mTxSchedulePriority = TxSchedulePriority.Low;
    }

    @Override
    public void genRacePackets() {
        mOtaMgr.mProgressRoleIndex = AgentPartnerEnum.values()[mTargetRoleId];
        gTotalWriteCmdCount[mTargetRoleId] = 0;
        for (FotaStage_13_GetEraseStatus.Block b : FotaStage_13_GetEraseStatus.gPartitions[mTargetRoleId].values()) {
            int base = Converter.bytesToInt32(b.addr);
            // Bounded by b.len: a last block of 300 bytes yields pages at offsets 0 and 256, and
            // the second page copies bytes 256..511 of the 0xFF-padded 4096-byte block, so its
            // tail is 0xFF.
            for (int off = 0; off < b.len; off += 256) {
                byte[] data = Arrays.copyOfRange(b.data, off, off + 256);
                // No command is sent for an all-0xFF page, so it is neither counted nor awaited.
                if (ContentChecker.isAllDummyHexFF(data)) {
                    continue;
                }
                // CRC8 seeded with 0, over the 256 data bytes only and not the address.
                CRC8 crc8 = new CRC8((byte) 0x00);
                crc8.update(data);
                byte[] addr = Converter.intToByteArray(base + off);
                // Two header bytes plus a 261-byte page record: 1 CRC byte, 4 address bytes and
                // 256 data bytes.
                byte[] payload = new byte[2 + 261];
                payload[0] = mOtaMgr.getFotaStorageType();
                payload[1] = 1;
                System.arraycopy(new StoragePageData((byte) crc8.getValue(), addr, data).toRaw(), 0, payload, 2, 261);
                RacePacket cmd = new RacePacket((byte) 0x5A, 0x0402, payload);
                cmd.setAddr(addr);
                // Keyed by the address hex so that the reply's address list can find this command.
                placeCmd(cmd, Converter.byte2HexStr(addr));
                gTotalWriteCmdCount[mTargetRoleId]++;
            }
        }
    }

    /**
     * Reply: [7] storage type, [8] page count, [9..] the programmed page addresses.
     */
    @Override
    public PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // A reply under 13 bytes cannot hold even one address; nothing is marked, and unanswered
        // pages wait for a retry.
        if (status != 0 || packet.length < 13) {
            return PacketStatusEnum.NotSend;
        }
        // Bounded by what the packet holds: a count byte of 3 in a 17-byte reply gives min(3,
        // (17-9)/4) = 2 addresses read.
        int count = Math.min(packet[8] & 0xFF, (packet.length - 9) / 4);
        for (int i = 0; i < count; i++) {
            RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(Arrays.copyOfRange(packet, 9 + i * 4, 13 + i * 4)));
            if (cmd != null) {
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            }
        }
        return PacketStatusEnum.Success;
    }
}
