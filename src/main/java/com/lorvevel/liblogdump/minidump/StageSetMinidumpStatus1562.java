/*
 * Writes a config NV key back to the device with flag bit 0x08 turned on or off in each of its
 * first four bytes. genRacePackets takes the exception config held by the manager and edits it. It
 * puts the two key bytes in front and queues one packet, also storing it under TAG.
 * parsePayloadAndCheckCompeted then marks that same packet Success or Error when the response
 * arrives, and accepts the response only if its echoed key matches.
 */
package com.lorvevel.liblogdump.minidump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageSetMinidumpStatus1562 extends DumpStage {

    String TAG = StageSetMinidumpStatus1562.class.getSimpleName();
    /**
     * Key written by this stage; its two bytes lead the payload, and the response must return it
     * at offsets 7 and 8.
     */
    protected int mNvKeyID = 0xF081;
    private LorvevelDumpMgr mMgr;
    private byte mOnOff;

    public StageSetMinidumpStatus1562(LorvevelDumpMgr mgr, byte onOff) {
        super(mgr);
        this.mRaceId = 0x0A0D;
        mRaceRespType = 0x5B;
        this.mOnOff = onOff;
        mMgr = mgr;
        mFlagStopWhenFail = true;
    }

    @Override
    public void genRacePackets() {
        byte[] queryId = Converter.shortToBytes((short) mNvKeyID);
        // The config needs at least four bytes, or the bit edits below throw. An onOff of 1 sets
        // bit 0x08 in each byte and any other value clears it; for example 0x0C stays 0x0C when on
        // and becomes 0x04 when off.
        byte[] content = mMgr.getExceptionConfig();


        if ( mOnOff == 1){
            content[0] |=0x08;
            content[1] |=0x08;
            content[2] |=0x08;
            content[3] |=0x08;
        }else {
            content[0] &=~0x08;
            content[1] &=~0x08;
            content[2] &=~0x08;
            content[3] &=~0x08;
        }

        // Layout is the two key bytes followed by the whole edited config, so config bytes past
        // the fourth are sent unchanged.
        byte[] payload = new byte[queryId.length+content.length];

        System.arraycopy(queryId,0,payload,0,queryId.length);
        System.arraycopy(content,0,payload,queryId.length,content.length);

        RacePacket cmd = new RacePacket((byte) 0x5A, this.mRaceId, payload);
        mCmdPacketQueue.offer(cmd);
        // Stored under TAG so the response handler can fetch the packet it must mark.
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "StageSetMinidumpStatus resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status == 0) {

            int returnNvId = Converter.bytesToU16(packet[8], packet[7]);
            // A key mismatch also clears mIsRespSuccess and sets mStatusCode to 1, which the
            // nonzero-status branch below does not do.
            if (mNvKeyID != returnNvId) {
                gLogger.d(TAG, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + returnNvId);
                mIsRespSuccess = false;
                mStatusCode = 1;
                cmd.setPacketStatusEnum(PacketStatusEnum.Error);
                gLorvevelDumpListenerMgr.notifyRespError(TAG, "NV Id does not match. queryNvId=" + mNvKeyID + " returnNvId=" + returnNvId);
                return;
            }

            cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {

            gLorvevelDumpListenerMgr.notifyRespError(TAG, "status error: " + status);
            cmd.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
