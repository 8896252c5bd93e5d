/*
 * Turns the differing partitions of one TWS earbud into page-program commands and tracks which
 * pages the device confirms. genRacePackets picks the right or left diff table by whether the
 * agent is right, and lets tableToProgram substitute another table. It cuts each diff partition
 * into 256-byte pages, drops pages that are all 0xFF, and queues one command per remaining page.
 * Each command is also indexed in mCmdPacketMap by the hex string of its address.
 * parsePayloadAndCheckCompeted marks the commands whose addresses a response confirms as Success,
 * and isCompleted is true only once every indexed command is Success.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.model.StoragePageData;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class FotaStage_25_TwsWriteFlash extends FotaStage {

    /**
     * Page-program packet whose payload is the storage type, the page count, then each page's
     * 261-byte raw form back to back; for one page that is 2 + 261 = 263 bytes. The packet address
     * is the first page's address, so at least one page is required.
     */
    class RaceCmdStoragePageProgram extends RacePacket {
        private byte mStoageType;
        private byte mPageCount;
        private StoragePageData[] mStoragePageData;

        public RaceCmdStoragePageProgram(byte storageType, byte pageCount, StoragePageData[] storagePageData) {
            super((byte) 0x5A, FotaStage_25_TwsWriteFlash.this.mRaceId);

            mStoageType = storageType;
            mPageCount = pageCount;
            mStoragePageData = storagePageData;

            // Each storage page data entry: CRC (1B) + address (4B) + page data (256B)
            byte[] payload = new byte[pageCount * 261 + 2];
            payload[0] = mStoageType;
            payload[1] = mPageCount;
            // Each toRaw result must hold at least 261 bytes, or arraycopy throws.
            for (int i = 0; i < mPageCount; ++i) {
                //Copy storage_page_data into payload
                System.arraycopy(/*src*/mStoragePageData[i].toRaw(), /*src_pos*/0,
                        /*dest*/payload, /*dest_pos*/i * 261 + 2, /*count*/
                        261);
            }

            setPayload(payload);
            setAddr(mStoragePageData[0].StorageAddress);
        }
    }

    private static final int INT_256 = 256;
    /**
     * mInitialQueuedSize is the queue size right after genRacePackets and is the total shown in
     * progress messages; mResonseCounter counts addresses confirmed since then.
     */
    private int mInitialQueuedSize = 0, mResonseCounter = 0;
    private byte mPageCount = (byte) (1);

    public FotaStage_25_TwsWriteFlash(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        TAG = "25_TwsWriteFlash";
        mRaceId = 0x0402;
        mFotaStageIndex = FotaStageEnum.TwsGetEraseStatus;
        mTxSchedulePriority = TxSchedulePriority.Low;

        // gRealWriteCmdCount is reset here and raised once for each command that genRacePackets
        // queues.
        gRealWriteCmdCount = 0;
    }

    @Override
    public void genRacePackets() {

        HashMap<String, PARTITION_DATA> targetTable = null;

        if(mOtaMgr.checkAgentIsRight()){
            targetTable = gTwsRightDeviceDiffPartitions;
        }else{
            targetTable = gTwsLeftDeviceDiffPartitions;
        }

        Iterator<PARTITION_DATA> pdItor = tableToProgram(targetTable).values().iterator();
        while (pdItor.hasNext()) {
            PARTITION_DATA tmp = pdItor.next();
            // Partitions that already match the device are skipped; only diff partitions are
            // written.
            if (tmp.mIsDiff == false) {
                continue;
            }
            int dataStartIndex = 0;
            int beginAddr = Converter.bytesToInt32(tmp.mAddr);
            // Pages cover the half-open range from the partition address up to that address plus
            // mDataLen, and dataStartIndex tracks the matching offset into mData.
            int endAddr = tmp.mDataLen + beginAddr;
            while (beginAddr < endAddr) {
                // Page is the basic storage unit (256B)
                LinkedList<StoragePageData> pageDataLinkedList = new LinkedList<StoragePageData>();

                // CRC (1B) + address (4B) + page data (256B)
                byte[] payload = new byte[261];

                byte[] data = null;

                Arrays.fill(payload, (byte) 0);

                // The last page may be short: with mDataLen 600 the pages start at offsets 0, 256
                // and 512, and the last copies 600 - 512 = 88 bytes while its other 168 bytes keep
                // the 0xFF fill.
                int dataLen = INT_256;
                if (beginAddr + dataLen > endAddr) {
                    dataLen = endAddr - beginAddr;
                }

                data = new byte[INT_256];
                Arrays.fill(data, (byte) 0xFF);
                System.arraycopy(tmp.mData, dataStartIndex, data, 0, dataLen);

                // Skip pages that contain only dummy 0xFF data
                if (ContentChecker.isAllDummyHexFF(data) != true) {
                    // The CRC8, seeded with 0x00, runs over the full 256-byte page, padding
                    // included.
                    CRC8 crc8 = new CRC8((byte) 0x00);
                    crc8.update(data);
                    byte crc = (byte) crc8.getValue();

                    // Fill position 0 with CRC (1B)
                    payload[0] = crc;

                    byte[] bytesAddr = Converter.intToByteArray(beginAddr);
                    // Fill position 1 ~ 4 with the address
                    System.arraycopy(bytesAddr, 0, payload, /*dest_pos*/1, /*length*/4);

                    System.arraycopy(data, 0, payload, /*dest_pos*/5, /*length*/data.length);

                    pageDataLinkedList.add(new StoragePageData(crc, bytesAddr, data));
                }

                // Both offsets advance by a whole page even after a short tail page, which pushes
                // beginAddr past endAddr and ends the loop.
                dataStartIndex += INT_256;
                beginAddr += INT_256;

                StoragePageData[] spds = pageDataLinkedList.toArray(new StoragePageData[pageDataLinkedList.size()]);
                if (spds.length != 0) {
                    //Add this command to queue
                    RacePacket racePacketToSend = new RaceCmdStoragePageProgram(mOtaMgr.getFotaStorageType(),
                            /*page count*/(byte) spds.length, /*storage_page_data*/spds);
                    mCmdPacketQueue.offer(racePacketToSend);
                    // The key is the hex string of the 4 address bytes;
                    // parsePayloadAndCheckCompeted looks commands up by the same form of each
                    // confirmed address.
                    mCmdPacketMap.put(Converter.byte2HexStr(spds[0].StorageAddress), racePacketToSend);
                    gRealWriteCmdCount++;
                }
            }
        }

        // Taken after every partition is queued; the confirmation count is zeroed for the new run.
        mInitialQueuedSize = mCmdPacketQueue.size();
        mResonseCounter = 0;
    }

    /** The table to program: the agent's here; the single-device stage gives its own. */
    protected HashMap<String, PARTITION_DATA> tableToProgram(HashMap<String, PARTITION_DATA> agentTable) {
        return agentTable;
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "resp status: " + status);

        // A nonzero status is only logged: no command is marked, so isCompleted stays false for
        // those pages.
        if (status != 0) {
            return;
        }

        // The page count sits at byte 8 and addresses start at byte 9, so one 4-byte address needs
        // at least 13 bytes.
        if (packet == null || packet.length < 9 + 4) {
            gLogger.e(TAG, "Error: response length is too short");
            return;
        }

        byte completedPageCount = packet[8];
        if(completedPageCount == 0){
            gLogger.e(TAG,"Error: completedPageCount == 0");
        }

        // The count is clamped to at least 1 and to the addresses that fit; a 17-byte packet with
        // count 3 holds (17 - 9) / 4 = 2 addresses, so 2 are copied. A count above 127 reads as
        // negative and becomes 1.
        int addrCount = Math.min(Math.max((int) completedPageCount, 1), (packet.length - 9) / 4);
        byte[] storageAddress = new byte[addrCount * 4];
        System.arraycopy(packet, 9, storageAddress, 0, storageAddress.length);

        // Stops at the end of the copied bytes or after completedPageCount entries. With count 0
        // the first address is still looked up and takes the else branch, marking it NotSend with
        // status code 16.
        for (int i = 0; i <= completedPageCount; ++i) {
            if ((i + 1) * /*length*/4 > storageAddress.length) {
                break;
            }
            byte[] respAddr = new byte[4];
            System.arraycopy(storageAddress, i * /*length*/4, respAddr, 0, respAddr.length);

            gLogger.d(TAG, "respAddr = " + Converter.byte2HexStr(respAddr));
            RacePacket cmd = mCmdPacketMap.get(Converter.byte2HexStr(respAddr));
            if(cmd == null){
                gLogger.e(TAG, "cmd is null!");
                // An address with no queued command sets status code 17 and returns without
                // checking later addresses.
                mStatusCode = 17;
                return;
            }else{
                if(status == 0 && /*CompleteStatus*/completedPageCount > 0){
                    gLogger.d(TAG, "cmd.setIsRespStatusSuccess()");
                    cmd.setPacketStatusEnum(PacketStatusEnum.Success);
                    // Counted once per confirmed address, so the text reads like "Programming: 3 /
                    // 10" against the initial queue size.
                    mResonseCounter++;

                    String msg = String.format("Programming: %d / %d",
                            mResonseCounter, mInitialQueuedSize);
                    gLorvevelFotaListenerMgr.notifyAppListenerStatus(msg);
                    gLogger.d(TAG, msg);

                    gLogger.d(TAG, String.format("Current queue size: %d", mCmdPacketQueue.size()));
                } else {
                    gLogger.d(TAG, "cmd status = " + Converter.byte2HexStr(status));
                    cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
                    mStatusCode = 16;
                    break;
                }
            }
            // Ends the walk after completedPageCount addresses even when the response carries
            // more.
            if (i == completedPageCount - 1) {
                break;
            }
        }
    }

    @Override
    public boolean isCompleted() {
        // With no pages queued the map is empty and the stage counts as done.
        for (RacePacket cmd : mCmdPacketMap.values()) {
            if (cmd.getPacketStatusEnum() != PacketStatusEnum.Success) {
                gLogger.d(TAG, "addr is not resp yet: " + Converter.byte2HexStr(cmd.getAddr()));
                return false;
            }
        }
        return true;
    }
}
