package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdStoragePartitionErase;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Erases the blocks of a single device's FOTA storage that the new firmware needs.
 * One erase command (RACE 0x0404) per 4 KB block that differs and is not erased yet. Reply from
 * byte 7: storage type, length (4 bytes), address (4 bytes).
 */
public class FotaStage_11_DiffFlashPartitionEraseStorage extends FotaStage {
    private int mInitialQueuedSize = 0;
    private int mResponseCounter = 0;

    public FotaStage_11_DiffFlashPartitionEraseStorage(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        mRaceId = 0x0404;
        mRaceRespType = 0x5D;
        mTxSchedulePriority = TxSchedulePriority.Low;
        gRealEraseCmdCount = 0;
    }

    /** The table whose blocks are erased: the single device's here. */
    protected HashMap<String, PARTITION_DATA> partitionTable() {
        return gSingleDeviceDiffPartitions;
    }

    @Override
    public void genRacePackets() {
        byte[] eraseLen = Converter.intToByteArray(4096);
        for (PARTITION_DATA pd : partitionTable().values()) {
            if (pd.mIsDiff && !pd.mIsErased) {
                RacePacket cmd = new RaceCmdStoragePartitionErase(mOtaMgr.getFotaStorageType(), eraseLen, pd.mAddr);
                mCmdPacketQueue.offer(cmd);
                mCmdPacketMap.put(Converter.byte2HexStr(pd.mAddr), cmd);
                gRealEraseCmdCount++;
            }
        }
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResponseCounter = 0;
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        if (status != 0 || packet.length < 16) {
            return false;
        }
        byte[] respAddr = Arrays.copyOfRange(packet, 12, 16);
        RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(respAddr));
        if (cmd == null || cmd.isRespStatusSuccess()) {
            return false;
        }
        cmd.setIsRespStatusSuccess();
        mResponseCounter++;
        mOtaMgr.notifyAppListnerStatus(String.format("Erasing: %d / %d", mResponseCounter, mInitialQueuedSize));
        return true;
    }
}
