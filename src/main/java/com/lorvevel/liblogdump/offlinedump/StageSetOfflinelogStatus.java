/*
 * Turns offline logging on or off by writing the system config NV key with bit 0x20 of its first
 * byte changed. genRacePackets edits the config held by the manager, which
 * StageQueryOfflinelogStatus stores, and sends the key followed by the full config. The response
 * must echo the same key. The bit is the one the query stage reads back as the switch.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageSetOfflinelogStatus extends DumpStage {

    String TAG = StageSetOfflinelogStatus.class.getSimpleName();
    protected int mNvKeyID = 0xF007;
    private LorvevelDumpMgr mMgr;
    private byte mOnOff;

    public StageSetOfflinelogStatus(LorvevelDumpMgr mgr, byte onOff) {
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
        // The config must hold at least one byte. An onOff of 1 sets bit 0x20 and any other value
        // clears it; 0x05 becomes 0x25 when on, and 0x25 becomes 0x05 when off.
        byte[] content = mMgr.getSystemConfig();

        if (mOnOff == 1){
            content[0] |=0x20;
        }else {
            content[0] &=~0x20;
        }

        // Two key bytes, then the whole config, so every other config byte is written back
        // unchanged.
        byte[] payload = new byte[queryId.length+content.length];

        System.arraycopy(queryId,0,payload,0,queryId.length);
        System.arraycopy(content,0,payload,queryId.length,content.length);

        RacePacket cmd = new RacePacket((byte) 0x5A, this.mRaceId, payload);

        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        gLogger.d(TAG, "StageSetOfflinelogStatus resp status: " + status);
        RacePacket cmd = mCmdPacketMap.get(TAG);
        if (status == 0) {

            int returnNvId = Converter.bytesToU16(packet[8], packet[7]);
            // On a mismatch the stage records failure in mIsRespSuccess and mStatusCode as well as
            // marking the packet Error.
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
