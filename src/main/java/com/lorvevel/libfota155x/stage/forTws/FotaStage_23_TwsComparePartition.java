package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libutils.ContentConcatenater;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * TWS twin of FotaStage_13_ComparePartition: asks the device (0x0431) for the SHA-256 of the
 * agent's and the partner's written ranges and works out which later stages the flow can skip
 * (mSkipType) and whether the partner is already done (mPartnerSkipType).
 */
public class FotaStage_23_TwsComparePartition extends FotaStage {
    private HashMap<Byte, String> mTargetSHA256_1_mapKey, mTargetSHA256_2_mapKey;
    private HashMap<Byte, ArrayList<PARTITION_DATA>> mTargetSHA256_1_pds;
    private HashMap<Byte, PARTITION_DATA> mTargetSHA256_2_pd, mTheLastPd;
    private HashMap<Byte, byte[]> mTargetSHA256_1, mTargetSHA256_2, mRealSHA256_1, mRealSHA256_2;
    private HashMap<Byte, Boolean> mSHA256_1_dataAfterGap;
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    /**
     * Payload: [0] storage type, [1] role, [2..5] address, [6..9] length to hash.
     */
    class RaceCmdGetStoragePartitionSHA256 extends RacePacket {
        RaceCmdGetStoragePartitionSHA256(byte role, byte storageType, byte[] addr, byte[] len) {
            super((byte) 0x5A, FotaStage_23_TwsComparePartition.this.mRaceId, null);
            byte[] payload = new byte[10];
            payload[0] = storageType;
            payload[1] = role;
            System.arraycopy(addr, 0, payload, 2, 4);
            System.arraycopy(len, 0, payload, 6, 4);
            setPayload(payload);
            setAddr(addr);
        }
    }

    public FotaStage_23_TwsComparePartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "23_TwsComparePartition";
        mRaceId = 0x0431;
        mRaceRespType = 0x5D;
        mFotaStageIndex = FotaStageEnum.TwsComparePartition;
    }

    @Override
    public void genRacePackets() {
        mTargetSHA256_1_mapKey = new HashMap<>();
        mTargetSHA256_2_mapKey = new HashMap<>();
        mTargetSHA256_1_pds = new HashMap<>();
        mTargetSHA256_2_pd = new HashMap<>();
        mTheLastPd = new HashMap<>();
        mTargetSHA256_1 = new HashMap<>();
        mTargetSHA256_2 = new HashMap<>();
        mRealSHA256_1 = new HashMap<>();
        mRealSHA256_2 = new HashMap<>();
        mSHA256_1_dataAfterGap = new HashMap<>();
        try {
            ArrayList<PARTITION_DATA> agentList, partnerList;
            if (mOtaMgr.checkAgentIsRight()) {
                agentList = new ArrayList<>(gTwsRightDeviceDiffPartitions.values());
                partnerList = new ArrayList<>(gTwsLeftDeviceDiffPartitions.values());
            } else {
                agentList = new ArrayList<>(gTwsLeftDeviceDiffPartitions.values());
                partnerList = new ArrayList<>(gTwsRightDeviceDiffPartitions.values());
            }
            // A role whose first block is erased gets no command; getSkipType then gives
            // Erase_stages for it.
            if (!agentList.get(0).mIsErased) {
                generateCmd(AgentPartnerEnum.AGENT.getId(), agentList);
            }
            if (!partnerList.get(0).mIsErased) {
                generateCmd(AgentPartnerEnum.PARTNER.getId(), partnerList);
            }
        } catch (Exception e) {
            mErrorCode = FotaErrorEnum.EXCEPTION;
            gLorvevelFotaListenerMgr.notifyAppListenerError(mFotaStageIndex, mErrorCode, e.getMessage());
            return;
        }
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    /**
     * Hash 2 covers the last block holding data; hash 1 the blocks before it, back to back from
     * the first block's address.
     */
    private void generateCmd(byte role, ArrayList<PARTITION_DATA> list) {
        mTheLastPd.put(role, list.get(list.size() - 1));
        // the caller made sure the first block is not erased, so this stops at 0 at the latest
        int last = list.size() - 1;
        while (list.get(last).mIsErased) {
            last--;
        }
        PARTITION_DATA pd2 = list.get(last);
        mTargetSHA256_2_pd.put(role, pd2);
        mTargetSHA256_2.put(role, pd2.mSHA256);
        queueCmd(role, pd2.mAddr, pd2.mDataLen, mTargetSHA256_2_mapKey);

        if (last > 0) {
            ArrayList<PARTITION_DATA> pds1 = new ArrayList<>();
            mTargetSHA256_1_pds.put(role, pds1);
            byte[] data1 = new byte[0];
            int len1 = 0;
            for (int i = 0; i < last; i++) {
                PARTITION_DATA tmp = list.get(i);
                if (tmp.mIsErased) {
                    // blocks after the erased one are not hashed; note whether any holds data
                    mSHA256_1_dataAfterGap.put(role, hasDataBetween(list, i + 1, last));
                    break;
                }
                pds1.add(tmp);
                data1 = ContentConcatenater.concatenateByteArrays(data1, Arrays.copyOf(tmp.mData, tmp.mDataLen));
                len1 += tmp.mDataLen;
            }
            mTargetSHA256_1.put(role, SHA256.calculate(data1));
            queueCmd(role, list.get(0).mAddr, len1, mTargetSHA256_1_mapKey);
        }
    }

    private void queueCmd(byte role, byte[] addr, int len, HashMap<Byte, String> keys) {
        String key = Converter.byte2HexStr(addr) + Converter.byte2HexStr(role);
        keys.put(role, key);
        RacePacket cmd = new RaceCmdGetStoragePartitionSHA256(role, mOtaMgr.getFotaStorageType(), addr, Converter.intToByteArray(len));
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(key, cmd);
    }

    /**
     * Reply: [7] storage, [8] role, [9..12] address, [13..16] length, [17..48] SHA-256.
     */
    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        mResonseCounter++;
        gLorvevelFotaListenerMgr.notifyAppListenerStatus(String.format("Comparing: %d / %d", mResonseCounter, mInitialQueuedSize));
        if (packet.length < 49) {
            return;
        }
        byte role = packet[8];
        String key = Converter.byte2HexStr(Arrays.copyOfRange(packet, 9, 13)) + Converter.byte2HexStr(role);
        byte[] sha256 = Arrays.copyOfRange(packet, 17, 49);
        if (key.equals(mTargetSHA256_1_mapKey.get(role))) {
            mRealSHA256_1.put(role, sha256);
        } else if (key.equals(mTargetSHA256_2_mapKey.get(role))) {
            mRealSHA256_2.put(role, sha256);
        }
        RacePacket cmd = mCmdPacketMap.get(key);
        if (cmd != null) {
            cmd.setPacketStatusEnum(status == 0 ? PacketStatusEnum.Success : PacketStatusEnum.NotSend);
        }
    }

    @Override
    public boolean isCompleted() {
        for (RacePacket cmd : mCmdPacketMap.values()) {
            if (cmd.getPacketStatusEnum() != PacketStatusEnum.Success) {
                return false;
            }
        }
        SKIP_TYPE agentSkipType = getSkipType(AgentPartnerEnum.AGENT.getId());
        SKIP_TYPE partnerSkipType = getSkipType(AgentPartnerEnum.PARTNER.getId());
        gLogger.d(TAG, "agentSkipType: " + agentSkipType + ", partnerSkipType: " + partnerSkipType);

        // Neither side can skip: only the agent's own transaction and state writes are dropped,
        // the TWS ones cover both.
        mSkipType = SKIP_TYPE.Single_StateUpdate_stages;
        if (agentSkipType == SKIP_TYPE.All_stages) {
            mSkipType = SKIP_TYPE.All_stages;
        } else if (partnerSkipType == SKIP_TYPE.All_stages || partnerSkipType == SKIP_TYPE.Erase_stages) {
            mSkipType = agentSkipType == SKIP_TYPE.Erase_stages ? SKIP_TYPE.Erase_stages : SKIP_TYPE.Partner_Erase_stages;
        }
        mPartnerSkipType = partnerSkipType;
        return true;
    }

    /**
     * None when a compared hash differs; Erase_stages when nothing was compared or all compared
     * blocks match but erased blocks follow; All_stages when everything up to the last block
     * matches. Matching blocks get mIsDiff cleared.
     */
    private SKIP_TYPE getSkipType(byte role) {
        if (!mTargetSHA256_2.containsKey(role)) {
            return SKIP_TYPE.Erase_stages;
        }
        PARTITION_DATA pd2 = mTargetSHA256_2_pd.get(role);
        if (Arrays.equals(mTargetSHA256_2.get(role), mRealSHA256_2.get(role))) {
            pd2.mIsDiff = false;
        }
        if (!mTargetSHA256_1.containsKey(role)) {
            return pd2.mIsDiff ? SKIP_TYPE.None : SKIP_TYPE.Erase_stages;
        }
        if (!Arrays.equals(mTargetSHA256_1.get(role), mRealSHA256_1.get(role))) {
            return SKIP_TYPE.None;
        }
        for (PARTITION_DATA pd : mTargetSHA256_1_pds.get(role)) {
            pd.mIsDiff = false;
        }
        if (pd2.mIsDiff) {
            return SKIP_TYPE.None;
        }
        if (mSHA256_1_dataAfterGap.containsKey(role)) {
            // erased blocks in the range still need writing; unhashed data after them is redone
            return mSHA256_1_dataAfterGap.get(role) ? SKIP_TYPE.None : SKIP_TYPE.Erase_stages;
        }
        return Arrays.equals(mTheLastPd.get(role).mAddr, pd2.mAddr) ? SKIP_TYPE.All_stages : SKIP_TYPE.Erase_stages;
    }
}
