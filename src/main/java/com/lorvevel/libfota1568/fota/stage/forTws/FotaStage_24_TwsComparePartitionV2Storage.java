/*
 * Checks, for the agent and client devices of a left/right pair, whether the differing partitions
 * already match in FOTA storage, so later erase and write stages can be skipped. genRacePackets
 * picks each role's partition list by which side the agent is on, and generateCmd queues up to two
 * storage SHA256 requests per role: one for the last non-erased partition and one for the leading
 * run of non-erased partitions before it. parsePayloadAndCheckCompeted matches each response to
 * its request by an address-plus-role key and keeps the device's hash. Once every queued request
 * is answered, isCompleted merges the per-role results of getSkipType into one skip type for the
 * manager.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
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
import java.util.Collection;
import java.util.HashMap;

public class FotaStage_24_TwsComparePartitionV2Storage extends FotaStage {
    private final static String TAG = "FotaStage_24";
    /**
     * Number of requests queued by genRacePackets, used as the total in the progress message; it
     * stays 0 if building the requests threw.
     */
    private int mInitialQueuedSize = 0;
    /**
     * Counts first responses only, so it never exceeds the number of queued requests.
     */
    private int mResonseCounter = 0;

    /**
     * Per role (0 agent, 1 client), the lookup key of the request over the leading run: hex of the
     * first partition's address followed by hex of the role.
     */
    private HashMap<Byte, String> mTargetSHA256_1_mapKey;

    /**
     * Per role, the lookup key of the request for the last non-erased partition, built the same
     * way as the leading-run key.
     */
    private HashMap<Byte, String> mTargetSHA256_2_mapKey;
    // record the PD that will be compared range.
    private HashMap<Byte, ArrayList<PARTITION_DATA>> mTargetSHA256_1_pds;
    /**
     * Per role, the last non-erased partition, whose stored hash is checked on its own.
     */
    private HashMap<Byte, PARTITION_DATA> mTargetSHA256_2_pd;
    private HashMap<Byte, PARTITION_DATA> mTheLastPd; // the last partition of each role
    /**
     * Expected hash of the leading run, computed locally from the partitions' data; it is an empty
     * array when that run has zero total length.
     */
    private HashMap<Byte, byte[]> mTargetSHA256_1;
    private HashMap<Byte, byte[]> mTargetSHA256_2;
    /**
     * Hashes reported by the device, filled in by parsePayloadAndCheckCompeted and compared with
     * the target maps in getSkipType.
     */
    private HashMap<Byte, byte[]> mRealSHA256_1;
    private HashMap<Byte, byte[]> mRealSHA256_2;
    /**
     * Present for a role only when the leading run stopped at an erased partition; the value is
     * what hasDataBetween returned for the partitions after it, up to the last non-erased one.
     */
    private HashMap<Byte, Boolean> mSHA256_1_dataAfterGap;

    public FotaStage_24_TwsComparePartitionV2Storage(LorvevelRaceOtaMgr rootLorvevelRaceOtaMgr) {
        super(rootLorvevelRaceOtaMgr);
        // Sets the request id and the response type that parsePayloadAndCheckCompeted accepts.
        mRaceId = 0x0431;
        mRaceRespType = 0x5D;
    }


    @Override
    public void genRacePackets() {
        // All maps are rebuilt on each call, so results from an earlier run cannot carry into this
        // comparison.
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

        byte[] empty_fills = new byte[4096];
        java.util.Arrays.fill(empty_fills, (byte) 0xFF);

        try {
            ArrayList<PARTITION_DATA> agentPartitionList;
            ArrayList<PARTITION_DATA> clientPartitionList;

            // Role 0 always gets the agent's list and role 1 the client's, so the agent's side
            // decides which diff map each role uses.
            if (mOtaMgr.checkAgentIsRight()) {
                agentPartitionList = new ArrayList<>(gTwsRightDeviceDiffPartitions.values());
                clientPartitionList = new ArrayList<>(gTwsLeftDeviceDiffPartitions.values());
            } else {
                agentPartitionList = new ArrayList<>(gTwsLeftDeviceDiffPartitions.values());
                clientPartitionList = new ArrayList<>(gTwsRightDeviceDiffPartitions.values());
            }

            // A role whose first partition is erased gets no requests, and getSkipType then
            // returns Erase_stages for it. An empty list makes get(0) throw, which ends up in the
            // catch below.
            PARTITION_DATA agentFirstPd = agentPartitionList.get(0);
            if (!agentFirstPd.mIsErased)
                generateCmd((byte) 0, agentPartitionList);

            PARTITION_DATA clientFirstPd = clientPartitionList.get(0);
            if (!clientFirstPd.mIsErased)
                generateCmd((byte) 1, clientPartitionList);

        } catch (Exception ex) {
                mOtaMgr.notifyAppListenerError(ex.getMessage());
            return;
        }

        // The queue size after both roles is the number of responses expected, at most two per
        // role.
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }


    /**
     * Example: for partitions A, B, erased C, D, the last non-erased index is 3, so D gets its own
     * request. The run loop adds A and B, stops at C, and records hasDataBetween(list, 3, 3); the
     * run request covers lenA+lenB bytes from A's address.
     */
    private void generateCmd(Byte role, ArrayList<PARTITION_DATA> partitionList) {

            int totalPartitionNum = partitionList.size();
            // record the last partition
            mTheLastPd.put(role, partitionList.get(totalPartitionNum -1));

            // get the last non-erased parition index
            int theLastNotErasedIndex = -1;
            // Scans backwards for the last partition that is not erased; the index stays -1 only
            // if every partition is erased.
            for (int i = totalPartitionNum-1; i >= 0; i--) {
                PARTITION_DATA tmp = partitionList.get(i);
                if (!tmp.mIsErased) {
                    theLastNotErasedIndex = i;
                    break;
                }
            }

            gLogger.d(TAG, "theLastNotErasedIndex: " + theLastNotErasedIndex);

            // setting sha256_2 data for the last not erased partition
            if (theLastNotErasedIndex >= 0) {
                PARTITION_DATA targetSHA256_2_pd = partitionList.get(theLastNotErasedIndex);
                mTargetSHA256_2_pd.put(role, targetSHA256_2_pd);
                byte[] sha256_2_addr = targetSHA256_2_pd.mAddr;
                String sha256_2_strAddr = Converter.byte2HexStr(sha256_2_addr);
                // The key must be built as in parsePayloadAndCheckCompeted (hex address, then hex
                // role) so that the response finds this request.
                mTargetSHA256_2_mapKey.put(role, sha256_2_strAddr + Converter.byte2HexStr(role));
                mTargetSHA256_2.put(role, targetSHA256_2_pd.mSHA256);

                byte[] sha256_2_byteLen = Converter.intToByteArray(targetSHA256_2_pd.mDataLen);

                gLogger.d(TAG, "target role: " + Converter.byte2HexStr(role));
                gLogger.d(TAG, "target sha256_2_addr: " + Converter.byte2HexStr(sha256_2_addr));
                gLogger.d(TAG, "target sha256_2_byteLen: " + Converter.byte2HexStr(sha256_2_byteLen));
                gLogger.d(TAG, "target targetSHA256_2: " + Converter.byte2HexStr(targetSHA256_2_pd.mSHA256));

                // Asks the device for the SHA256 of mDataLen bytes at the partition's address in
                // the storage type the manager reports.
                RacePacket tmp = new RaceCmdGetStoragePartitionSHA256(role, mOtaMgr.getFotaStorageType(), sha256_2_addr, sha256_2_byteLen);
                mCmdPacketQueue.offer(tmp);
                mCmdPacketMap.put(mTargetSHA256_2_mapKey.get(role), tmp);
            }

            // setting sha256_1 data for concatenating all non-erased partition
            if (theLastNotErasedIndex > 0) {

                // record your PDs
                ArrayList<PARTITION_DATA> sha256_1_pd_list = new ArrayList<>();
                // The list is stored before it is filled, so getSkipType later marks exactly the
                // partitions that went into the hash.
                mTargetSHA256_1_pds.put(role, sha256_1_pd_list);
                byte[] sha256_1_data = new byte[0];
                // Only partitions before the last non-erased one are hashed, since that one has
                // its own request; the device is asked for one range starting at partition 0's
                // address, so the run stops at the first erased partition.
                for (int i = 0; i < theLastNotErasedIndex; i++) {
                    PARTITION_DATA tmp = partitionList.get(i);

                    // break when first one is erased, noting whether data follows unhashed
                    if (tmp.mIsErased) {
                        mSHA256_1_dataAfterGap.put(role, hasDataBetween(partitionList, i + 1, theLastNotErasedIndex));
                        break;
                    }

                    sha256_1_pd_list.add(tmp);
                    sha256_1_data = ContentConcatenater.concatenateByteArrays(sha256_1_data, tmp.mData);
                }

                // The target is computed locally over the concatenated data, in the same order as
                // the partitions in the list.
                mTargetSHA256_1.put(role, SHA256.calculate(sha256_1_data));

                byte[] sha256_1_addr = partitionList.get(0).mAddr;
                String sha256_1_strAddr = Converter.byte2HexStr(sha256_1_addr);
                mTargetSHA256_1_mapKey.put(role, sha256_1_strAddr + Converter.byte2HexStr(role));

                int sha256_1_len = 0;
                for (PARTITION_DATA pd : mTargetSHA256_1_pds.get(role)) {
                    sha256_1_len += pd.mDataLen;
                }

                // A zero-length run sends no request; both target and real are set to empty
                // arrays, so getSkipType finds them equal. The run key is still recorded, but no
                // response will carry it.
                if (sha256_1_len == 0) {
                    mTargetSHA256_1.put(role, new byte[0]);
                    mRealSHA256_1.put(role, new byte[0]);
                } else {
                    byte[] sha256_1_byteLen = Converter.intToByteArray(sha256_1_len);

                    RacePacket tmp = new RaceCmdGetStoragePartitionSHA256(role, mOtaMgr.getFotaStorageType(), sha256_1_addr, sha256_1_byteLen);
                    mCmdPacketQueue.offer(tmp);
                    mCmdPacketMap.put(mTargetSHA256_1_mapKey.get(role), tmp);

                    gLogger.d(TAG, "target role: " + Converter.byte2HexStr(role));
                    gLogger.d(TAG, "target sha256_1_addr: " + Converter.byte2HexStr(sha256_1_addr));
                    gLogger.d(TAG, "target sha256_1_byteLen: " + Converter.byte2HexStr(sha256_1_byteLen));
                    gLogger.d(TAG, "target targetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));

                }
            }
    }


    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        // A response of another type, or one with a non-zero status, is rejected with false and
        // stores nothing.
        if (raceType != mRaceRespType) {
            gLogger.d(TAG, "raceType: " + raceType);
            return false;
        }

        gLogger.d(TAG, "resp status: " + status);
        if (status != 0)
            return false;

        // Payload layout read here: storage type at 7, role at 8, a 4-byte address at 9, a 4-byte
        // length at 13 and the 32-byte SHA256 at 17. A packet shorter than 49 bytes makes
        // arraycopy throw.
        byte storageType = packet[7];
        byte role = packet[8];
        byte[] partitionAddress = new byte[4];
        System.arraycopy(packet, 9, partitionAddress, 0, 4);
        byte[] partitionLength = new byte[4];
        System.arraycopy(packet, 13, partitionLength, 0, 4);
        byte[] sha256 = new byte[32];
        System.arraycopy(packet, 17, sha256, 0, 32);

        gLogger.d(TAG, "resp storageType " + Converter.byte2HexStr(storageType));
        gLogger.d(TAG, "resp role: " + Converter.byte2HexStr(role));
        gLogger.d(TAG, "resp partitionAddress: " + Converter.byte2HexStr(partitionAddress));
        gLogger.d(TAG, "resp partitionLength: " + Converter.byte2HexStr(partitionLength));
        gLogger.d(TAG, "resp sha256: " + Converter.byte2HexStr(sha256));

        // address content + role
        String strAddr = Converter.byte2HexStr(partitionAddress);
        // Rebuilt exactly as in generateCmd so that it finds the matching request.
        String mapKey = strAddr + Converter.byte2HexStr(role);

        RacePacket cmd = mCmdPacketMap.get(mapKey);

        // A repeat response for a request already answered returns false without counting again. A
        // key that matches no request is not counted, but it still reaches the storing step below.
        if (cmd != null) {
            if (cmd.isRespStatusSuccess())
                return false;

            cmd.setIsRespStatusSuccess();
            mResonseCounter++;
            mOtaMgr.notifyAppListnerStatus(String.format("Comparing: %d / %d", mResonseCounter, mInitialQueuedSize));
        }

        // get the response data
        if (mapKey.equals(mTargetSHA256_1_mapKey.get(role))) {
            // The key tells which of the two hashes this is; a key that matches neither target is
            // accepted but not stored.
            mRealSHA256_1.put(role, sha256);
        } else if (mapKey.equals(mTargetSHA256_2_mapKey.get(role))) {
            mRealSHA256_2.put(role, sha256);
        }

        return true;
    }

    @Override
    public boolean isCompleted() {
        // Completion waits until every request in mCmdPacketMap is marked answered; the first
        // unanswered one is logged and ends the check.
        Collection<RacePacket> tmpList = mCmdPacketMap.values();
        for (RacePacket cmd : tmpList) {
            if (!cmd.isRespStatusSuccess()) {
                RaceCmdGetStoragePartitionSHA256 tmp = (RaceCmdGetStoragePartitionSHA256) cmd;
                String msg = "addr is not resp yet: addr = " + Converter.byte2HexStr(tmp.getAddr()) + ", role = " +  Converter.byte2HexStr(tmp.getRole());
                gLogger.d(TAG, msg);
                return false;
            }
        }

        // getSkipType also clears mIsDiff on partitions whose hashes matched. These are the same
        // objects held in the gTws diff maps, so this runs only once all hashes are in.
        SKIP_TYPE agentSkipType = getSkipType((byte) 0);
        SKIP_TYPE clientSkipType = getSkipType((byte) 1);

        mOtaMgr.setClientSkipType(clientSkipType);

        gLogger.d(TAG, "agentSkipType: " + agentSkipType.toString());
        gLogger.d(TAG, "clientSkipType: " + clientSkipType.toString());

        // The agent's All_stages wins. Otherwise, a client that can skip at least erasing gives
        // Erase_stages if the agent also can, and Client_Erase_stages if not. Example: agent None
        // and client All_stages gives Client_Erase_stages.
        mSkipType = SKIP_TYPE.Sinlge_StateUpdate_stages;

        if (agentSkipType == SKIP_TYPE.All_stages) {
            mSkipType = SKIP_TYPE.All_stages;
        }
        else if (clientSkipType == SKIP_TYPE.All_stages || clientSkipType == SKIP_TYPE.Erase_stages) {
            if (agentSkipType == SKIP_TYPE.Erase_stages)
                mSkipType = SKIP_TYPE.Erase_stages;
            else {
                mSkipType = SKIP_TYPE.Client_Erase_stages;
            }
        }

        // When the client needs nothing, the progress role index moves to the partner.
        if (clientSkipType == SKIP_TYPE.All_stages)
            mOtaMgr.mProgressRoleIndex = AgentPartnerEnum.PARTNER;

        return true;
    }

    SKIP_TYPE getSkipType(Byte role) {
        gLogger.d(TAG, "getSkipType, role=" + role);
        SKIP_TYPE ret = SKIP_TYPE.None;
        // no need to erase
        boolean noPartitionReported = !mTargetSHA256_2.containsKey(role);
        // No last-partition target means generateCmd was not run for this role because its first
        // partition is erased, so Erase_stages is returned without comparing.
        if (noPartitionReported) {
            ret = SKIP_TYPE.Erase_stages;
            return ret;
        }

        gLogger.d(TAG, "mTargetSHA256_2_" + role + Converter.byte2HexStr(mTargetSHA256_2.get(role)));
        gLogger.d(TAG, "mRealSHA256_2" + role + Converter.byte2HexStr(mRealSHA256_2.get(role)));

        // A match clears mIsDiff on the last non-erased partition, whatever the leading-run result
        // turns out to be.
        if (java.util.Arrays.equals(mTargetSHA256_2.get(role), mRealSHA256_2.get(role))) {
            mTargetSHA256_2_pd.get(role).mIsDiff = false;
        }

        // No run target means partition 0 was the only non-erased one, so the result rests on that
        // single hash: Erase_stages on a match, None otherwise.
        if (!mTargetSHA256_1.containsKey(role)) {
            PARTITION_DATA targetPD = mTargetSHA256_2_pd.get(role);
            if (!targetPD.mIsDiff)
                ret = SKIP_TYPE.Erase_stages;
            return ret;
        }

        gLogger.d(TAG, "mTargetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
        gLogger.d(TAG, "mRealSHA256_1: " + Converter.byte2HexStr(mRealSHA256_1.get(role)));

            // A mismatch on the leading run leaves ret at None.
            if (java.util.Arrays.equals(mTargetSHA256_1.get(role), mRealSHA256_1.get(role))) {

                // mark all partition to non-diff partition.
                ArrayList<PARTITION_DATA> targetSHA256_1_PdList = mTargetSHA256_1_pds.get(role);
                for (PARTITION_DATA tmp : targetSHA256_1_PdList) {
                    tmp.mIsDiff = false;
                }

                PARTITION_DATA targetPD = mTargetSHA256_2_pd.get(role);
                // Even with the run matching, a last partition that differs still needs work, so
                // None is returned.
                if (targetPD.mIsDiff)
                    return ret;

                // erased partitions in the range still need writing; unhashed data after them is redone
                if (mSHA256_1_dataAfterGap.containsKey(role))
                    return mSHA256_1_dataAfterGap.get(role) ? SKIP_TYPE.None : SKIP_TYPE.Erase_stages;

                // all stages are skipped only if the last compared partition is the last partition
                byte[] theLastPDAddr = mTheLastPd.get(role).mAddr;
                // Example: for partitions A, B, C that are all non-erased and all matching, C is
                // both the compared and the last partition, so the result is All_stages. For A, B,
                // C followed by an erased D, the addresses differ, so the result is Erase_stages.
                if (Arrays.equals(theLastPDAddr, mTargetSHA256_2_pd.get(role).mAddr)) {
                    ret = SKIP_TYPE.All_stages;
                } else { // hit the erase stage skip rule, the address is not the same as the last
                    ret = SKIP_TYPE.Erase_stages;
                }
            }

        return ret;
    }
}
