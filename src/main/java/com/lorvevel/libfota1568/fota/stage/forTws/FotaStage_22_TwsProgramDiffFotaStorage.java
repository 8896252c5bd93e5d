/*
 * Builds storage page program commands for the agent's own device from the differing partitions
 * and tracks their acknowledgements. genRacePackets cuts each differing partition into 256-byte
 * pages padded with 0xFF and drops pages that are entirely 0xFF. It adds a CRC8 and the page
 * address to each page and groups the pages gPageCountOfWriteCmd to a command. Each command is
 * queued in mCmdPacketQueue and recorded in mCmdPacketMap under the hex string of its first page
 * address. parsePayloadAndCheckCompeted marks commands named by response addresses as
 * acknowledged, and isCompleted reports done once every recorded command is marked.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdStoragePageProgram;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.StoragePageData;
import com.lorvevel.libfota1568.fota.LorvevelRaceOtaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This is for dual wireless OTA, RACE command = 0x0402
 * Programs the differing partition pages of the agent's own device into the FOTA storage.
 * Pages that are all 0xFF are skipped.
 */
public class FotaStage_22_TwsProgramDiffFotaStorage extends FotaStage {

    private static final String TAG = "FotaStage_22_TwsProgramDiffFotaStorage";

    private static final int INT_256 = 256;

    /**
     * Number of queued commands right after generation, used as the denominator of the progress
     * message; mResponseCounter is the numerator and counts first-time acknowledgements.
     */
    private int mInitialQueuedSize = 0;
    private int mResponseCounter = 0;

    public FotaStage_22_TwsProgramDiffFotaStorage(LorvevelRaceOtaMgr mOtaMgr) {
        super(mOtaMgr);

        this.mRaceId = 0x0402; //This is Race ID: 0x0402

        // Starts the count that genCmd increments once per built command.
        gRealWriteCmdCount = 0;
    }


    @Override
    public void genRacePackets() {
        byte[] payload;

        int beginAddr;
        int endAddr;
        int dataStartIndex;
        byte[] data;
        byte crc;
        byte[] bytesAddr;

        HashMap<String, PARTITION_DATA> partitionTable;

        // An agent that is not the right one programs the left device's table, and a right agent
        // programs the right table.
        if (!mOtaMgr.checkAgentIsRight()) {
            partitionTable = FotaStage.gTwsLeftDeviceDiffPartitions;

        } else {//if IS RIGHT AGENT

            partitionTable = FotaStage.gTwsRightDeviceDiffPartitions;

        }

        LinkedList<StoragePageData> pageDataLinkedList = new LinkedList<StoragePageData>();

        Iterator<PARTITION_DATA> pdItor = tableToProgram(partitionTable).values().iterator();
        while (pdItor.hasNext()) {
            PARTITION_DATA tmp = pdItor.next();
            if (!tmp.mIsDiff) {
                continue;
            }

            // Offsets into mData restart at zero for each partition, while addresses follow mAddr.
            dataStartIndex = 0; //reset when next partition

            beginAddr = Converter.bytesToInt32(tmp.mAddr);
            endAddr = tmp.mDataLen + beginAddr;
            // Example: a 600-byte partition at 0x1000 gives pages at 0x1000 and 0x1100 with 256
            // bytes each, then 0x1200 with 88 bytes copied and 168 bytes left at 0xFF.
            while (beginAddr < endAddr) {

                payload = new byte[1 + 4 + 256]; //include crc+addr+256 of pack content
                Arrays.fill(payload, (byte) 0);

                int dataLen = INT_256;
                if (beginAddr + dataLen > endAddr) {
                    dataLen = endAddr - beginAddr;
                }

                data = new byte[INT_256];
                Arrays.fill(data, (byte) 0xff);

                System.arraycopy(tmp.mData, dataStartIndex, data, 0, dataLen);

                // A skipped all-0xFF page still moves both the address and the offset on by 256,
                // so later pages keep their real addresses.
                if (ContentChecker.isAllDummyHexFF(data)) {
                    beginAddr += INT_256;
                    dataStartIndex += INT_256;
                    continue;
                }

                // The CRC covers the full 256-byte padded page, including any 0xFF filler.
                CRC8 crc8 = new CRC8((byte) 0x00); //init value is 0x00
                crc8.update(data);
                crc = (byte) crc8.getValue(); //byte

                payload[0] = crc;
                bytesAddr = Converter.intToByteArray(beginAddr);
                System.arraycopy(bytesAddr, 0, payload, 1, 4);
                System.arraycopy(data, 0, payload, 5, data.length);

                //collect page data here, commands are built below
                pageDataLinkedList.add(new StoragePageData(crc, bytesAddr, data));

                beginAddr += INT_256;

                dataStartIndex += INT_256;
            }
        }

        int index = 0;

        // Full groups first: with 10 pages and 4 per command, indexes 0 and 4 each produce a
        // command, and at index 8 the check 8 + 4 > 10 stops the loop.
        while (index < pageDataLinkedList.size()) {
            if (index + gPageCountOfWriteCmd > pageDataLinkedList.size()) {
                break;
            }

            LinkedList<StoragePageData> payloadPageList = new LinkedList<StoragePageData>();

            for (int i = 0; i < gPageCountOfWriteCmd; i++) {
                payloadPageList.add(pageDataLinkedList.get(i + index));
            }

            index += gPageCountOfWriteCmd;

            this.genCmd(payloadPageList);
        }

        // The leftover pages, 10 % 4 = 2 in the example, are indexes 8 and 9 and go out as one
        // shorter command; an exact multiple leaves none.
        int remainingPageCount = pageDataLinkedList.size() % gPageCountOfWriteCmd;

        if (remainingPageCount > 0) { //handling remain content
            LinkedList<StoragePageData> payloadPageList = new LinkedList<StoragePageData>();

            index = pageDataLinkedList.size() - remainingPageCount;
            while (index < pageDataLinkedList.size()) {
                payloadPageList.add(pageDataLinkedList.get(index));

                index++;
            }

            this.genCmd(payloadPageList);
        }

        // Progress starts from zero over the commands just queued.
        this.mInitialQueuedSize = this.mCmdPacketQueue.size();
        this.mResponseCounter = 0;
    }

    /** The table to program: the agent's here; the single-device stage gives its own. */
    protected HashMap<String, PARTITION_DATA> tableToProgram(HashMap<String, PARTITION_DATA> agentTable) {
        return agentTable;
    }

    void genCmd(LinkedList<StoragePageData> payloadPageList) {

        StoragePageData[] spds = payloadPageList.toArray(new StoragePageData[payloadPageList.size()]);

        // An empty list yields no command and no count increment.
        if (spds.length == 0) {
            return;
        }

        RacePacket racePacketToSend;
        racePacketToSend = new RaceCmdStoragePageProgram(mOtaMgr.getFotaStorageType(),
                (byte) spds.length, spds);
        // The packet goes to the send queue and, under the key below, to the map that isCompleted
        // scans; a response address marks a command only when it equals that command's first page
        // address.
        this.mCmdPacketQueue.offer(racePacketToSend);
        // keyed by the address of the first page in the command
        this.mCmdPacketMap.put(Converter.byte2HexStr(spds[0].StorageAddress), racePacketToSend);

        gRealWriteCmdCount++;
    }


    @Override
    public boolean parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, String.format("RACE_STORAGE_PAGE_PROGRAM resp status: %d", (int) status));

        // Any nonzero status rejects the response before its payload is read.
        if (status != 0) {
            return false;
        }

        if (packet == null || packet.length < 9) {
            return false;
        }

        // Layout read here: byte 7 is the storage type, byte 8 the page count, then count 4-byte
        // addresses from byte 9; a count of 2 needs at least 17 bytes.
        byte storageType = packet[7];
        byte completedPageCount = packet[8];
        // A count byte of 0x80 or higher reads as negative and is rejected, as is a packet too
        // short for the announced addresses.
        if (completedPageCount < 0 || packet.length < 9 + completedPageCount * 4) {
            return false;
        }
        byte[] storageAddress = new byte[completedPageCount * 4];
        System.arraycopy(packet, 9, storageAddress, 0, storageAddress.length);

        gLogger.d(TAG, String.format("Current queue size: %d", this.mCmdPacketQueue.size()));

        for (int i = 0; i < completedPageCount; i++) {

            byte[] respAddr = new byte[4];
            System.arraycopy(storageAddress, i * 4, respAddr, 0, respAddr.length);

			// Addresses that match no recorded command are ignored.
			RacePacket cmd = this.mCmdPacketMap.get(Converter.byte2HexStr(respAddr));

			if (cmd != null) {
                // An address that is already acknowledged makes the whole response count as
                // failed, and the addresses after it in the same response are not processed.
                if (cmd.isRespStatusSuccess()) {
                    return false;
                }

				gLogger.d(TAG, "cmd.setIsRespStatusSuccess()");
				cmd.setIsRespStatusSuccess();

                this.mResponseCounter++;

                mOtaMgr.notifyAppListnerStatus(String.format("Programming: %d / %d", this.mResponseCounter, this.mInitialQueuedSize));
            }
        }

        // Reaching here means the response was accepted, even if no address matched.
        return true;
    }

    @Override
    public boolean isCompleted() {
        // Done only when every recorded command has been acknowledged; an empty map counts as
        // done.
        for (RacePacket cmd : this.mCmdPacketMap.values()) {
            if (!cmd.isRespStatusSuccess()) {
                gLogger.d(TAG, "addr is not resp yet: " + Converter.byte2HexStr(cmd.getAddr()));
                return false;
            }
        }

        gLogger.d(TAG, "all resp collected");
        return true;
    }
}
