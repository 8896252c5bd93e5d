/*
 * Reads one flash page: callers fill the 6-byte payload, whose bytes 2 to 5 hold the address, and
 * a response is accepted only when it reports that same address. The stage retries up to twice and
 * stops the dump when it fails.
 */
package com.lorvevel.liblogdump.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.libutils.Converter;

public class StageReadPage extends DumpStage {
    String TAG = StageReadPage.class.getSimpleName();
    public byte[] payload = new byte[6];
    private int address;

    public StageReadPage(LorvevelDumpMgr lorvevelDumpMgr) {
        super(lorvevelDumpMgr);
        mRaceId = 0x0403;
        mRaceRespType = (byte) 0x5b;
        mMaxRetry = 2;
        mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        RacePacket cmd = new RacePacket((byte) 0x5a, mRaceId,payload);
        byte[] bAddr = new byte[4];
        // The expected address is taken from payload bytes 2 to 5 and kept for the response check.
        System.arraycopy(payload, 2, bAddr, 0, 4);
        address = Converter.bytesToInt32(bAddr);
        mCmdPacketQueue.offer(cmd);
        // The map holds a single packet keyed by the class name, so regenerating on retry replaces
        // it.
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType){
        gLogger.d(TAG,"RACE_FLASH_PAGE_READ resp status: "+ status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if( status == 0){
            byte[] bRetAddr = new byte[4];
            // The echoed address is read from response bytes 10 to 13.
            System.arraycopy(packet, 10, bRetAddr, 0, 4);
            int retAddress = Converter.bytesToInt32(bRetAddr);

            if(retAddress!=address){
                mIsRespSuccess = false;
                // Setting the status to 1 makes handleResp treat the reply as a failure, and the
                // packet is not marked Success, so isCompleted stays false.
                mStatusCode = 1;
                gLogger.d(TAG,"RACE_FLASH_PAGE_READ ret addr :" + retAddress + " is not match : "+address);
                return;
            }

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        }else {
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
