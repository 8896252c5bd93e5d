/*
 * Erases each partition that is still marked different and not already erased, sending one
 * 4096-byte erase request per partition, then waits until every erase is acknowledged.
 * genRacePackets builds the requests from partitionTable and counts them in gRealEraseCmdCount.
 * Each successful response marks its request by address, and isCompleted reports done once all
 * requests are Success.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class FotaStage_14_ErasePartition extends FotaStage {

    public FotaStage_14_ErasePartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        TAG = "14_ErasePartition";
        mRaceId = 0x0404;
        mRaceRespType = 93; //0x5D;
        mFotaStageIndex = FotaStageEnum.ErasePartition;
        mTxSchedulePriority = TxSchedulePriority.Low;

        // The shared erase counter is reset when the stage is constructed; genRacePackets adds one
        // for each queued request.
        gRealEraseCmdCount = 0;
    }


    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;
    @Override
    public void genRacePackets() {
        Iterator<PARTITION_DATA> itor;
        {
            Collection<PARTITION_DATA> coll = partitionTable().values();
            itor = coll.iterator();
        }
        while (itor.hasNext()) {
            PARTITION_DATA tmp = itor.next();
            // Partitions whose hash matched in the compare stage have mIsDiff cleared and get no
            // erase request.
            if (tmp.mIsDiff && !tmp.mIsErased) {
                // init payload
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The payload is a 1-byte storage type, a 4-byte length (always 4096), then the
                // partition address.
                bos.write(mOtaMgr.getFotaStorageType());
                try {
                    bos.write(Converter.intToByteArray(4096));
                    bos.write(tmp.mAddr);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                byte[] payload = bos.toByteArray();
                RacePacket racePacket = new RacePacket((byte)0x5a, mRaceId);
                racePacket.setPayload(payload);
                mCmdPacketQueue.offer(racePacket);
                // Requests are keyed by hex address only, so two partitions with the same address
                // share one map entry.
                mCmdPacketMap.put(Converter.byte2HexStr(tmp.mAddr), racePacket);

                gRealEraseCmdCount ++;
            }
        }
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    /** The table whose blocks are erased: the single device's here; the TWS stage gives the agent's. */
    protected HashMap<String, PARTITION_DATA> partitionTable() {
        return gSingleDeviceDiffPartitions;
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);
        // A failed response is dropped without being counted and without changing any request's
        // status, so that request keeps whatever status it had.
        if (status != 0) {
            return;
        }
        mResonseCounter ++;
        gLorvevelFotaListenerMgr.notifyAppListenerStatus(String.format("Erasing: %d / %d", mResonseCounter, mInitialQueuedSize));
        // The response holds the storage type at offset 7, the length at 8 to 11 and the address
        // at 12 to 15; only the address is used, to find the request.
        int idx = 7;
        byte storageType = packet[idx];
        idx ++;
        byte[] respLen = Arrays.copyOfRange(packet, idx, idx + 4);
        idx += 4;
        byte[] respAddr = Arrays.copyOfRange(packet, idx, idx + 4);

        RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(respAddr));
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
        // Returns false at the first request not yet marked Success and logs its address; an empty
        // map, when nothing needed erasing, completes at once.
        Collection<RacePacket> coll = mCmdPacketMap.values();
        Iterator<RacePacket> itor = coll.iterator();
        while (itor.hasNext()) {
            RacePacket cmd = itor.next();
            if (cmd.getPacketStatusEnum() != PacketStatusEnum.Success) {
                gLogger.d(TAG, "addr is not resp yet: " + Converter.byte2HexStr(cmd.getAddr()));
                return false;
            }
        }
        return true;
    }

}
