package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.RaceCmdGetStoragePartitionSHA256;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.libutils.ContentConcatenater;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Single-device cut of FotaStage_24_TwsComparePartitionV2Storage (role 0 only): asks for the
 * SHA-256 (RACE 0x0431) of the last written 4 KB piece and of the written pieces before it, and
 * marks the pieces that match as not to be written. All pieces written and equal skips erase and
 * program; the written ones equal skips the erase.
 */
public class FotaStage_14_ComparePartitionV2Storage extends FotaStage {
    private String mKey1;
    private String mKey2;
    private ArrayList<PARTITION_DATA> mPds1;
    private PARTITION_DATA mPd2;
    private PARTITION_DATA mLastPd;
    private byte[] mTargetSHA256_1;
    private byte[] mRealSHA256_1;
    private byte[] mRealSHA256_2;

    public FotaStage_14_ComparePartitionV2Storage(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceId = 0x0431;
        mRaceRespType = 0x5D;
    }

    @Override
    public void genRacePackets() {
        ArrayList<PARTITION_DATA> list = new ArrayList<>(gSingleDeviceDiffPartitions.values());
        if (list.isEmpty() || list.get(0).mIsErased) {
            return;
        }
        mLastPd = list.get(list.size() - 1);
        int lastWritten = list.size() - 1;
        while (list.get(lastWritten).mIsErased) {
            lastWritten--;
        }
        mPd2 = list.get(lastWritten);
        mKey2 = Converter.byte2HexStr(mPd2.mAddr) + Converter.byte2HexStr((byte) 0);
        queue(mKey2, mPd2.mAddr, mPd2.mDataLen);

        if (lastWritten > 0) {
            mPds1 = new ArrayList<>();
            byte[] data = new byte[0];
            int len = 0;
            for (int i = 0; i < lastWritten && !list.get(i).mIsErased; i++) {
                mPds1.add(list.get(i));
                data = ContentConcatenater.concatenateByteArrays(data, list.get(i).mData);
                len += list.get(i).mDataLen;
            }
            mTargetSHA256_1 = SHA256.calculate(data);
            mKey1 = Converter.byte2HexStr(list.get(0).mAddr) + Converter.byte2HexStr((byte) 0);
            queue(mKey1, list.get(0).mAddr, len);
        }
    }

    private void queue(String key, byte[] addr, int len) {
        RacePacket cmd = new RaceCmdGetStoragePartitionSHA256((byte) 0, mOtaMgr.getFotaStorageType(), addr, Converter.intToByteArray(len));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(key, cmd);
    }

    /**
     * Reply from byte 7: storage type, role, address (4 bytes), length (4 bytes), SHA-256 (32
     * bytes).
     */
    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        if (status != 0 || packet.length < 49) {
            return false;
        }
        String key = Converter.byte2HexStr(Arrays.copyOfRange(packet, 9, 13)) + Converter.byte2HexStr(packet[8]);
        RacePacket cmd = mCmdPacketMap.get(key);
        if (cmd == null || cmd.isRespStatusSuccess()) {
            return false;
        }
        cmd.setIsRespStatusSuccess();
        byte[] sha256 = Arrays.copyOfRange(packet, 17, 49);
        if (key.equals(mKey1)) {
            mRealSHA256_1 = sha256;
        } else if (key.equals(mKey2)) {
            mRealSHA256_2 = sha256;
        }
        return true;
    }

    @Override
    public boolean isCompleted() {
        if (!super.isCompleted()) {
            return false;
        }
        mSkipType = SKIP_TYPE.None;
        if (mPd2 == null) {
            // nothing written yet: nothing to erase
            mSkipType = SKIP_TYPE.Erase_stages;
            return true;
        }
        mPd2.mIsDiff = !Arrays.equals(mPd2.mSHA256, mRealSHA256_2);
        if (mPds1 == null) {
            if (!mPd2.mIsDiff) {
                mSkipType = SKIP_TYPE.Erase_stages;
            }
            return true;
        }
        if (Arrays.equals(mTargetSHA256_1, mRealSHA256_1)) {
            for (PARTITION_DATA pd : mPds1) {
                pd.mIsDiff = false;
            }
            if (!mPd2.mIsDiff) {
                // Pieces between hash 1's range and mPd2 were not hashed: erased ones still need
                // writing, and any with data are erased and written again.
                ArrayList<PARTITION_DATA> list = new ArrayList<>(gSingleDeviceDiffPartitions.values());
                if (mPds1.size() == list.indexOf(mPd2)) {
                    mSkipType = mPd2 == mLastPd ? SKIP_TYPE.All_stages : SKIP_TYPE.Erase_stages;
                } else if (!hasDataBetween(list, mPds1.size(), list.indexOf(mPd2))) {
                    mSkipType = SKIP_TYPE.Erase_stages;
                }
            }
        }
        return true;
    }
}
