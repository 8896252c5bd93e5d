package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.HashMap;

/**
 * TWS twin of FotaStage_14_ErasePartition: erases (0x0404) each 4 KB block of the agent's
 * partition table that differs from the new image and is not erased yet.
 */
public class FotaStage_24_TwsErasePartition extends FotaStage {
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_24_TwsErasePartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "24_TwsErasePartition";
        mRaceId = 0x0404;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.TwsErasePartition;
        mTxSchedulePriority = TxSchedulePriority.Low;
        gRealEraseCmdCount = 0;
    }

    @Override
    public void genRacePackets() {
        HashMap<String, PARTITION_DATA> agentTable = mOtaMgr.checkAgentIsRight()
                ? gTwsRightDeviceDiffPartitions : gTwsLeftDeviceDiffPartitions;
        for (PARTITION_DATA pd : agentTable.values()) {
            if (!pd.mIsDiff || pd.mIsErased) {
                continue;
            }
            // Payload: storage type, erase length 4096, block address.
            byte[] payload = new byte[9];
            payload[0] = mOtaMgr.getFotaStorageType();
            System.arraycopy(Converter.intToByteArray(4096), 0, payload, 1, 4);
            System.arraycopy(pd.mAddr, 0, payload, 5, 4);
            RacePacket cmd = new RacePacket((byte) 0x5A, mRaceId, payload);
            cmd.setAddr(pd.mAddr);
            mCmdPacketQueue.offer(cmd);
            mCmdPacketMap.put(Converter.byte2HexStr(pd.mAddr), cmd);
            gRealEraseCmdCount++;
        }
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    /**
     * Reply: [7] storage type, [8..11] length, [12..15] address of the erased block.
     */
    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        if (status != 0 || packet.length < 16) {
            return;
        }
        mResonseCounter++;
        gLorvevelFotaListenerMgr.notifyAppListenerStatus(String.format("Erasing: %d / %d", mResonseCounter, mInitialQueuedSize));
        RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(Arrays.copyOfRange(packet, 12, 16)));
        if (cmd != null) {
            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        }
    }
}
