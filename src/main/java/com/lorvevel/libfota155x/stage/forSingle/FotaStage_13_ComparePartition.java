/*
 * Decides how much of a firmware update a single device can skip. It asks the device for SHA-256
 * hashes of flash ranges and compares them with hashes of the local partition data. genRacePackets
 * must run first: it rebuilds every per-role map and, through generateCmd, queues up to two hash
 * requests. One request covers the last non-erased partition (SHA256_2) and the other covers the
 * run of partitions before it (SHA256_1). Each response stores the device's hash and marks its
 * request Success, or NotSend so it is resent. Once every request has succeeded, isCompleted calls
 * getSkipType, which clears mIsDiff on matching partitions and sets mSkipType.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.libutils.ContentConcatenater;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class FotaStage_13_ComparePartition extends FotaStage {
    public FotaStage_13_ComparePartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "13_ComparePartition";
        mRaceId = 0x0431;
        mRaceRespType = 93; //0x5D;
        mFotaStageIndex = FotaStageEnum.ComparePartition;
    }

    /**
     * Per-role keys built as hex address plus hex role; parsePayloadAndCheckCompeted matches each
     * response against them to tell a SHA256_1 reply from a SHA256_2 reply.
     */
    private HashMap<Byte, String> mTargetSHA256_1_mapKey;
    private HashMap<Byte, String> mTargetSHA256_2_mapKey;

    /**
     * Partitions covered by SHA256_1 for each role; all of them have mIsDiff cleared together when
     * the combined hash matches.
     */
    private HashMap<Byte, ArrayList<FotaStage.PARTITION_DATA>> mTargetSHA256_1_pds;
    private HashMap<Byte, PARTITION_DATA> mTargetSHA256_2_pd;
    /**
     * The last partition of the list for each role, whatever its erased state; getSkipType
     * compares its address with the SHA256_2 partition to see whether anything follows that
     * partition.
     */
    private HashMap<Byte, PARTITION_DATA> mTheLastPd;
    /**
     * Present for a role only when an erased partition ended the SHA256_1 run; its value is what
     * hasDataBetween returned for the partitions after that point.
     */
    private HashMap<Byte, Boolean> mSHA256_1_dataAfterGap;

    /**
     * Expected hashes: SHA256_1 is computed locally from the concatenated data, and SHA256_2 is
     * taken from the partition; the real maps below hold what the device reports.
     */
    private HashMap<Byte, byte[]> mTargetSHA256_1, mTargetSHA256_2;
    private HashMap<Byte, byte[]> mRealSHA256_1, mRealSHA256_2;

    @Override
    public void genRacePackets() {
        // All per-role state is rebuilt on each call, so getSkipType only sees the results of the
        // current round.
        mTargetSHA256_1_mapKey = new HashMap<>();
        mTargetSHA256_2_mapKey = new HashMap<>();
        mTargetSHA256_1_pds = new HashMap<>();
        mTargetSHA256_2_pd = new HashMap<>();
        mTheLastPd = new HashMap<>();
        mSHA256_1_dataAfterGap = new HashMap<>();
        mTargetSHA256_1 = new HashMap<>();
        mTargetSHA256_2 = new HashMap<>();
        mRealSHA256_1 = new HashMap<>();
        mRealSHA256_2 = new HashMap<>();
        byte[] nullBytes = new byte[4096];
        Arrays.fill(nullBytes, (byte)0xFF);
        try {
            {
                // for agent
                ArrayList<PARTITION_DATA> partitionList = new ArrayList<PARTITION_DATA>(gSingleDeviceDiffPartitions.values());
                // Only the first partition's erased flag is checked; when it is erased no request
                // is queued, the maps stay empty and getSkipType later returns Erase_stages. An
                // empty partition table makes get(0) throw, and the catch reports that as
                // EXCEPTION.
                PARTITION_DATA agentFirstPd = partitionList.get(0);
                if (!agentFirstPd.mIsErased) {
                    generateCmd((byte)AgentPartnerEnum.AGENT.ordinal(), partitionList);
                }
            }
        }
        catch (Exception e) {
            // On failure the listener is told and the progress counters below are not reset.
            mErrorCode = FotaErrorEnum.EXCEPTION;
            gLorvevelFotaListenerMgr.notifyAppListenerError(mFotaStageIndex, mErrorCode, e.getMessage());
            return;
        }
        // Total shown in the "Comparing: n / total" progress text; generateCmd adds at most two
        // requests per call.
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    /**
     * Request for the SHA-256 of a flash range; the 10-byte payload is storage type, role, 4-byte
     * address and 4-byte length, in that order. The address is also set on the packet so
     * isCompleted can log it.
     */
    class RaceCmdGetStoragePartitionSHA256 extends RacePacket {
        private byte[] mPartitionAddr = new byte[4];
        private byte[] mPartitionLength = new byte[4];
        private byte mRole;
        private byte mStorageType;

        public RaceCmdGetStoragePartitionSHA256(byte role, byte storageType, byte[] partitionAddr, byte[] partitionLength) {
            super((byte)0x5a, FotaStage_13_ComparePartition.this.mRaceId, null);
            this.mPartitionAddr = partitionAddr;
            this.mPartitionLength = partitionLength;
            this.mRole = role;
            this.mStorageType = storageType;

            byte[] payload = new byte[10];
            payload[0] = mStorageType;
            payload[1] = mRole;
            System.arraycopy(mPartitionAddr, 0, payload, 2, 4);
            System.arraycopy(mPartitionLength, 0, payload, 6, 4);
            super.setPayload(payload);
            super.setAddr(partitionAddr);
        }

        public byte getRole() {
            return mRole;
        }
        public byte getStorageType() { return mStorageType;}
    }

    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;
    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        // Every response is counted, failed ones included, so the counter can pass the total when
        // requests are resent.
        mResonseCounter ++;

        gLorvevelFotaListenerMgr.notifyAppListenerStatus(String.format("Comparing: %d / %d", mResonseCounter, mInitialQueuedSize));

        // Response fields start at offset 7 and mirror the request payload (storage type, role,
        // address, length), followed by the 32-byte hash.
        int idx = 7;
        byte storageType = packet[idx];
        idx ++;

        byte role = packet[idx];
        idx += 1;

        byte[] partitionAddress = new byte[4];
        System.arraycopy(packet, idx, partitionAddress, 0, 4);
        idx += 4;

        byte[] partitionLength = new byte[4];
        System.arraycopy(packet, idx, partitionLength, 0, 4);
        idx += 4;

        byte[] sha256 = new byte[32];
        System.arraycopy(packet, idx, sha256, 0, 32);

        gLogger.d(TAG, "resp storageType " + Converter.byte2HexStr(storageType));
        gLogger.d(TAG, "resp role: " + Converter.byte2HexStr(role));
        gLogger.d(TAG, "resp partitionAddress: " + Converter.byte2HexStr(partitionAddress));
        gLogger.d(TAG, "resp partitionLength: " + Converter.byte2HexStr(partitionLength));
        gLogger.d(TAG, "resp sha256: " + Converter.byte2HexStr(sha256));

        {
            // set SHA256 for compare
            String mapKey = Converter.byte2HexStr(partitionAddress) + Converter.byte2HexStr(role);
            // The key is checked against SHA256_1 first, then SHA256_2. The hash is stored
            // whatever the status, and a resent request's later response overwrites it.
            if (mapKey.equals(mTargetSHA256_1_mapKey.get(role))) {
                mRealSHA256_1.put(role, sha256);
            }
            else if (mapKey.equals(mTargetSHA256_2_mapKey.get(role))) {
                mRealSHA256_2.put(role, sha256);
            }
        }

        // Requests are stored under the same key, so a response with an unknown address or role
        // changes no status.
        RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(partitionAddress) + Converter.byte2HexStr(role));
        if (cmd != null) {
            if (status == 0x00) {
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            }
            else {
                cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);       // to resend
            }
        }
    }

    @Override
    public boolean isCompleted() {
        // Returns false at the first request that has not succeeded, so the skip type is only
        // worked out once every queued hash has come back with status 0.
        Collection<RacePacket> coll = mCmdPacketMap.values();
        Iterator<RacePacket> itor = coll.iterator();
        while (itor.hasNext()) {
            RacePacket cmd = itor.next();
            if (cmd.getPacketStatusEnum() != PacketStatusEnum.Success) {
                RaceCmdGetStoragePartitionSHA256 tmp = (RaceCmdGetStoragePartitionSHA256)cmd;
                String msg = "addr is not resp yet: addr = " + Converter.byte2HexStr(tmp.getAddr()) + ", role = " + Converter.byte2HexStr(tmp.getRole());
                gLogger.d(TAG, msg);
                return false;
            }
        }

        // all the partition have checked
        SKIP_TYPE agentSkipType = getSkipType((byte)AgentPartnerEnum.AGENT.ordinal());
        // The client side has no comparison in this single-device stage and is fixed to
        // All_stages. With that value, an agent result of All_stages or Erase_stages is copied
        // into mSkipType, and None leaves mSkipType as it was.
        SKIP_TYPE clientSkipType = SKIP_TYPE.All_stages;

        if (agentSkipType == SKIP_TYPE.All_stages) {
            if (clientSkipType == SKIP_TYPE.All_stages || clientSkipType == SKIP_TYPE.Erase_stages) {
                mSkipType = SKIP_TYPE.All_stages;
            } else {
                mSkipType = SKIP_TYPE.Program_stages;
            }
        } else if (agentSkipType == SKIP_TYPE.Erase_stages) {
            if (clientSkipType == SKIP_TYPE.All_stages || clientSkipType == SKIP_TYPE.Erase_stages) {
                mSkipType = SKIP_TYPE.Erase_stages;
            }
        }

        return true;
    }

    /**
     * Queues the hash requests for one role. Example: for partitions [A, B, C] where only C is
     * erased, theLastNotErasedIndex is 1. SHA256_2 then covers B, and SHA256_1 covers A alone,
     * from A's address for A's mDataLen bytes.
     */
    private void generateCmd(Byte role, ArrayList<PARTITION_DATA> partitionList) {
        int totalPartitionNum = partitionList.size();
        mTheLastPd.put(role, partitionList.get(totalPartitionNum - 1));
        int theLastNotErasedIndex = -1;
        // Scans backwards for the last partition that is not erased; if every partition is erased
        // the index stays -1 and nothing is queued.
        for (int i = totalPartitionNum - 1; i >= 0; i--) {
            PARTITION_DATA tmp = partitionList.get(i);
            if (!tmp.mIsErased) {
                theLastNotErasedIndex = i;
                break;
            }
        }
        if (theLastNotErasedIndex >= 0) {
            {
                PARTITION_DATA targetSHA256_2_pd = partitionList.get(theLastNotErasedIndex);
                mTargetSHA256_2_pd.put(role, targetSHA256_2_pd);

                byte[] sha256_2_addr = targetSHA256_2_pd.mAddr;
                String sha256_2_strAddr = Converter.byte2HexStr(sha256_2_addr);
                mTargetSHA256_2_mapKey.put(role, sha256_2_strAddr + Converter.byte2HexStr(role));
                mTargetSHA256_2.put(role, targetSHA256_2_pd.mSHA256);

                byte[] sha256_2_byteLen = Converter.intToByteArray(targetSHA256_2_pd.mDataLen);

                RacePacket racePacket;

                gLogger.d(TAG, "target role: " + Converter.byte2HexStr(role));
                gLogger.d(TAG, "target sha256_2_addr: " + Converter.byte2HexStr(sha256_2_addr));
                gLogger.d(TAG, "target sha256_2_byteLen: " + Converter.byte2HexStr(sha256_2_byteLen));
                gLogger.d(TAG, "target targetSHA256_2: " + Converter.byte2HexStr(targetSHA256_2_pd.mSHA256));

                racePacket = new RaceCmdGetStoragePartitionSHA256(role, mOtaMgr.getFotaStorageType(), sha256_2_addr, sha256_2_byteLen);
                // The request is queued for sending and also stored under its response key so its
                // status can be tracked.
                mCmdPacketQueue.offer(racePacket);
                mCmdPacketMap.put(mTargetSHA256_2_mapKey.get(role), racePacket);
            }
            // SHA256_1 needs at least one partition before the SHA256_2 partition; with index 0
            // only SHA256_2 is requested, and getSkipType decides from that alone.
            if (theLastNotErasedIndex > 0) {
                {
                    ArrayList<PARTITION_DATA> sha256_1_pd_list = new ArrayList<>();
                    mTargetSHA256_1_pds.put(role, sha256_1_pd_list);
                    byte[] sha256_1_data = new byte[0];
                    // Partitions are concatenated in list order until the first erased one ends
                    // the run. Example: [A, E, B, C] with only E erased hashes A only and records
                    // hasDataBetween(list, 2, 3) for that role.
                    for (int i = 0; i < theLastNotErasedIndex; i++) {
                        PARTITION_DATA tmp = partitionList.get(i);
                        if (tmp.mIsErased) {
                            // Partitions after the erased one are not hashed; note whether any
                            // of them holds data.
                            mSHA256_1_dataAfterGap.put(role, hasDataBetween(partitionList, i + 1, theLastNotErasedIndex));
                            break;
                        }
                        sha256_1_pd_list.add(tmp);
                        sha256_1_data = ContentConcatenater.concatenateByteArrays(sha256_1_data, tmp.mData);
                    }
                    mTargetSHA256_1.put(role, SHA256.calculate(sha256_1_data));

                    // The device is asked for one span that starts at the first partition's
                    // address, with a length equal to the sum of mDataLen over the hashed
                    // partitions.
                    byte[] sha256_1_addr = partitionList.get(0).mAddr;
                    String sha256_1_strAddr = Converter.byte2HexStr(sha256_1_addr);
                    mTargetSHA256_1_mapKey.put(role, sha256_1_strAddr + Converter.byte2HexStr(role));
                    int sha256_1_len = 0;
                    for (PARTITION_DATA data : mTargetSHA256_1_pds.get(role)) {
                        sha256_1_len += data.mDataLen;
                    }
                    // A zero total length sends no request; the target and real SHA256_1 are both
                    // set to empty arrays, so getSkipType sees them as equal.
                    if (sha256_1_len == 0) {
                        mTargetSHA256_1.put(role, new byte[0]);
                        mRealSHA256_1.put(role, new byte[0]);
                        return;
                    }
                    byte[] sha256_1_byteLen = Converter.intToByteArray(sha256_1_len);

                    RacePacket racePacket;
                    racePacket = new RaceCmdGetStoragePartitionSHA256(role, mOtaMgr.getFotaStorageType(), sha256_1_addr, sha256_1_byteLen);
                    mCmdPacketQueue.offer(racePacket);
                    mCmdPacketMap.put(mTargetSHA256_1_mapKey.get(role), racePacket);

                    gLogger.d(TAG, "target role: " + Converter.byte2HexStr(role));
                    gLogger.d(TAG, "target sha256_1_addr: " + Converter.byte2HexStr(sha256_1_addr));
                    gLogger.d(TAG, "target sha256_1_byteLen: " + Converter.byte2HexStr(sha256_1_byteLen));
                    gLogger.d(TAG, "target targetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
                }
            }
        }
    }

    /**
     * Returns None (nothing skipped), Erase_stages or All_stages for a role. It also clears
     * mIsDiff on partitions whose hash matched, so the erase stage leaves them out.
     */
    SKIP_TYPE getSkipType(Byte role) {
        // All_stages if both of SHA256_1 and SHA256_2 are matched
        SKIP_TYPE ret = SKIP_TYPE.None;

        if (mTargetSHA256_2.containsKey(role)) {
            {
                gLogger.d(TAG, "role: " + Converter.byte2HexStr(role));
                gLogger.d(TAG, "mTargetSHA256_2: " + Converter.byte2HexStr(mTargetSHA256_2.get(role)));
                gLogger.d(TAG, "mRealSHA256_2: " + Converter.byte2HexStr(mRealSHA256_2.get(role)));
                if (Arrays.equals(mTargetSHA256_2.get(role), mRealSHA256_2.get(role))) {
                    mTargetSHA256_2_pd.get(role).mIsDiff = false;
                }
            }

            if (!mTargetSHA256_1.containsKey(role)) {
                // Without SHA256_1, the SHA256_2 partition alone decides: a match gives
                // Erase_stages and a mismatch keeps None.
                if (!mTargetSHA256_2_pd.get(role).mIsDiff) {
                    ret = SKIP_TYPE.Erase_stages;
                }
            }
            else {
                {
                    gLogger.d(TAG, "mTargetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
                    gLogger.d(TAG, "mRealSHA256_1: " + Converter.byte2HexStr(mRealSHA256_1.get(role)));
                    // A SHA256_1 mismatch keeps None even if SHA256_2 matched, and those
                    // partitions stay marked as different.
                    if (Arrays.equals(mTargetSHA256_1.get(role), mRealSHA256_1.get(role))) {
                        for (PARTITION_DATA pd : mTargetSHA256_1_pds.get(role)) {
                            pd.mIsDiff = false;
                        }
                        if (!mTargetSHA256_2_pd.get(role).mIsDiff && mSHA256_1_dataAfterGap.containsKey(role)) {
                            // Erased partitions in the range still need writing. Unhashed data after
                            // them is erased and written again.
                            ret = mSHA256_1_dataAfterGap.get(role) ? SKIP_TYPE.None : SKIP_TYPE.Erase_stages;
                        } else if (!mTargetSHA256_2_pd.get(role).mIsDiff) {
                            // All_stages only when the SHA256_2 partition is also the last in the
                            // list. Otherwise the partitions after it are erased ones that still
                            // need writing, so only erasing is skipped. Example: [A, B, C] with C
                            // erased gives Erase_stages.
                            if (Arrays.equals(mTheLastPd.get(role).mAddr, mTargetSHA256_2_pd.get(role).mAddr)) {
                                ret = SKIP_TYPE.All_stages;
                            } else {
                                ret = SKIP_TYPE.Erase_stages;
                            }
                        }
                    }
                }
            }
        }
        else {
            // No SHA256_2 target means no partition was compared for this role, so only the erase
            // stages are skipped.
            ret = SKIP_TYPE.Erase_stages;
        }
        return ret;
    }
}
